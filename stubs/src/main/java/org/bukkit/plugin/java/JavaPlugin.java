package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in for Bukkit's JavaPlugin: its data folder, config.yml with the jar's copy as defaults, and its commands. */
public abstract class JavaPlugin implements Plugin {
    private Server server; private PluginDescriptionFile description; private File dataFolder;
    private FileConfiguration config; private volatile boolean enabled;

    public void init(Server server, PluginDescriptionFile description, File dataFolder) { this.server = server; this.description = description; this.dataFolder = dataFolder; }
    public void onEnable() {}
    public void onDisable() {}
    /** Calls onEnable or onDisable when the state changes. */
    public void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }
    @Override public boolean isEnabled() { return enabled; }
    @Override public String getName() { return description.getName(); }
    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    /**
     * A plain Logger by plugin name; Bukkit's PluginLogger also prefixes each message with it.
     */
    public Logger getLogger() { return Logger.getLogger(getName()); }
    public Command getCommand(String name) {
        Command command = server.getPluginManager().getCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }
    /**
     * An existing file with replace false is skipped without the warning Bukkit logs; only the
     * data folder is created, not a subfolder of the name, and copy errors are thrown where Bukkit
     * logs them.
     */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        if (target.exists() && !replace) return;
        try (InputStream source = getResource(name)) {
            if (source == null) throw new IllegalArgumentException("No resource " + name + " in " + getName());
            dataFolder.mkdirs();
            Files.copy(source, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) { throw new UncheckedIOException(error); }
    }
    public void saveDefaultConfig() { saveResource("config.yml", false); }
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        } catch (IOException error) { throw new UncheckedIOException(error); }
    }
    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
}
