/*
 * register() skips the canRegister() check the real PlaceholderAPI makes.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Stand-in for PlaceholderAPI's PlaceholderExpansion: register() hooks it into the stand-in PlaceholderAPI plug-in. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public String onRequest(OfflinePlayer player, String params) { return null; }
    public boolean register() {
        return Bukkit.getServer().getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi && papi.register(this);
    }
}
