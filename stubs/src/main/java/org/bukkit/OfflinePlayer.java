package org.bukkit;

/** Stand-in for Bukkit's OfflinePlayer. */
public interface OfflinePlayer { String getName(); }
