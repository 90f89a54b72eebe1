package org.bukkit.plugin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's PluginManager: loads plug-ins by plugin.yml, keeps their commands and calls their @EventHandler methods. */
public final class PluginManager {
    private final File folder;
    private final Map<String, JavaPlugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Consumer<Event>> handlers = new CopyOnWriteArrayList<>();
    public PluginManager(File folder) { this.folder = folder; }

    public JavaPlugin load(URL description, ClassLoader loader, Server server) throws Exception {
        PluginDescriptionFile about;
        try (Reader reader = new InputStreamReader(description.openStream(), StandardCharsets.UTF_8)) { about = new PluginDescriptionFile(reader); }
        JavaPlugin plugin = (JavaPlugin) Class.forName(about.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, about, new File(folder, about.getName()));
        plugins.put(about.getName(), plugin);
        ConfigurationSection named = about.getCommands();
        if (named != null) for (String name : named.getKeys(false)) {
            Command command = new Command(plugin);
            // No plugin-prefixed label such as name:command is registered, unlike Bukkit.
            commands.put(name.toLowerCase(Locale.ROOT), command);
            for (String alias : named.getStringList(name + ".aliases")) commands.put(alias.toLowerCase(Locale.ROOT), command);
        }
        return plugin;
    }
    public Command getCommand(String label) { return commands.get(label.toLowerCase(Locale.ROOT)); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public void enablePlugins() { for (JavaPlugin plugin : new ArrayList<>(plugins.values())) plugin.setEnabled(true); }
    public void disablePlugins() { List<JavaPlugin> all = new ArrayList<>(plugins.values()); Collections.reverse(all); for (JavaPlugin plugin : all) disablePlugin(plugin); }
    public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, and EventPriority and ignoreCancelled are not read;
        // handlers run in registration order, and a disabled plugin is skipped at call time, where
        // Bukkit refuses to register it.
        for (Method method : listener.getClass().getMethods()) if (method.isAnnotationPresent(EventHandler.class)) handlers.add(event -> {
            if (plugin.isEnabled() && method.getParameterTypes()[0].isInstance(event)) try { method.invoke(listener, event); }
            catch (ReflectiveOperationException error) { Logger.getLogger(plugin.getName()).log(Level.SEVERE, "Event handler failed", error); }
        });
    }
    public void callEvent(Event event) { for (Consumer<Event> handler : handlers) handler.accept(event); }
}
