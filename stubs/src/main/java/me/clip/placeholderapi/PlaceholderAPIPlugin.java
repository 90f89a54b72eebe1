/*
 * Filling placeholders is a method of this plug-in here, while the real PlaceholderAPI offers it
 * as the static PlaceholderAPI.setPlaceholders.
 */
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the PlaceholderAPI plug-in: keeps registered expansions, fills %identifier_params%, offers /papi parse. */
public final class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    @Override public void onEnable() { getCommand("papi").setExecutor(this); }
    public boolean register(PlaceholderExpansion expansion) { expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion); return true; }
    /** Each placeholder whose expansion answers is replaced; the rest stay as written. */
    public String setPlaceholders(OfflinePlayer player, String text) {
        Matcher match = PLACEHOLDER.matcher(text); StringBuilder out = new StringBuilder();
        while (match.find()) {
            PlaceholderExpansion expansion = expansions.get(match.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, match.group(2));
            match.appendReplacement(out, Matcher.quoteReplacement(value == null ? match.group() : value));
        }
        return match.appendTail(out).toString();
    }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) return false;
        sender.sendMessage(setPlaceholders(Bukkit.getPlayerExact(args[1]), String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
