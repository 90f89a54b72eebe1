package org.bukkit.inventory.meta;

import java.util.List;

/** Stand-in for Bukkit's ItemMeta: a display name and lore lines. */
public class ItemMeta {
    private String displayName = ""; private List<String> lore = List.of();
    public void setDisplayName(String name) { displayName = name; }
    public void setLore(List<String> lines) { lore = lines; }
}
