/*
 * Unlike Bukkit, where Server is an interface the server software implements, this is a class
 * whose constructor installs itself as Bukkit's server; console verbs, enabling and stopping all
 * run through the scheduler's single thread.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.ObdaRixSite;

/**
 * Stand-in for the Minecraft server: plain Bukkit (no Folia schedulers, no Adventure), its players,
 * commands and one main thread. Console verbs beside commands: join, quit, as, click, stop.
 */
public final class Server {
    private final PluginManager plugins;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, Player> players = new ConcurrentHashMap<>();

    public Server(File pluginFolder) { plugins = new PluginManager(pluginFolder); Bukkit.setServer(this); }
    public String getName() { return "StandIn"; }
    public String getVersion() { return "stand-in (Bukkit API)"; }
    public PluginManager getPluginManager() { return plugins; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    public JavaPlugin load(URL description, ClassLoader loader) throws Exception { return plugins.load(description, loader, this); }

    /** Plug-in commands by name or alias, a plain say and give; anything else is refused. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +"), args = Arrays.copyOfRange(words, 1, words.length);
        String label = words[0].toLowerCase(Locale.ROOT);
        Command command = plugins.getCommand(label);
        if (command != null) return command.execute(sender, words[0], args);
        if (label.equals("say") && args.length > 0) {
            String text = "[" + sender.getName() + "] " + String.join(" ", args);
            for (Player player : getOnlinePlayers()) player.sendMessage(text);
            console.sendMessage(text);
            return true;
        }
        Player target = args.length > 1 ? getPlayerExact(args[0]) : null;
        // Unlike the real give, which puts items into the player's inventory, this only sends the
        // target a line such as "+2 DIAMOND"; an unknown item or a non-numeric amount gives false.
        if (label.equals("give") && target != null) try {
            Material item = Material.valueOf(args[1].replace("minecraft:", "").toUpperCase(Locale.ROOT));
            target.sendMessage("+" + (args.length > 2 ? Integer.parseInt(args[2]) : 1) + " " + item);
            return true;
        } catch (IllegalArgumentException unknown) { return false; }
        return false;
    }

    /** A console line, run on the main thread: a verb or a command as the console. */
    public Object console(String line) {
        String[] words = line.trim().split(" +", 3);
        return scheduler.call(() -> switch (words[0]) {
            case "join" -> {
                Player player = new Player(words[1], words.length > 2 && words[2].equals("op"));
                players.put(words[1].toLowerCase(Locale.ROOT), player);
                plugins.callEvent(new PlayerJoinEvent(player));
                yield player;
            }
            case "quit" -> { Player player = players.remove(words[1].toLowerCase(Locale.ROOT)); player.quit(); yield player; }
            case "as" -> dispatchCommand(getPlayerExact(words[1]), words[2]);
            case "click" -> {
                Player player = getPlayerExact(words[1]);
                InventoryClickEvent click = new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(words[2]), player);
                if (click.getView() != null) plugins.callEvent(click);
                yield click;
            }
            default -> { boolean done = dispatchCommand(console, line); if (!done) console.sendMessage("Unknown or refused command: " + line); yield done; }
        });
    }

    public void stop() { scheduler.call(() -> { plugins.disablePlugins(); return null; }); scheduler.shutdown(); }

    /** The server program: with a port, server id and API key it starts the ObdaRix site stand-in too. */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) ObdaRixSite.start(Integer.parseInt(args[0]), args[1], args[2], new File("."));
        File folder = new File("plugins");
        Server server = new Server(folder);
        server.load(PlaceholderAPIPlugin.class.getResource("plugin.yml"), Server.class.getClassLoader());
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
            server.load(loader.findResource("plugin.yml"), loader);
        }
        server.scheduler.call(() -> { server.plugins.enablePlugins(); return null; });
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) try { server.console(line); } catch (RuntimeException error) { System.out.println("Error: " + error.getMessage()); }
        }
        server.stop();
        System.exit(0);
    }
}
