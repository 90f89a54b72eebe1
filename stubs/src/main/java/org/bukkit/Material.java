package org.bukkit;

/** Stand-in for Bukkit's Material: the items that the menu and the default rewards name. */
public enum Material { PURPLE_STAINED_GLASS_PANE, AMETHYST_SHARD, DIAMOND, EMERALD, GOLD_INGOT }
