package org.bukkit.inventory.meta;

import java.util.List;

/** Stand-in for Bukkit's ItemMeta: keeps the display name; lore is accepted and not shown. */
public class ItemMeta {
    private String displayName = "";
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public void setLore(List<String> lines) {}
}
