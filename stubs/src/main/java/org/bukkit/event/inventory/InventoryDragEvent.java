package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** Stand-in for Bukkit's InventoryDragEvent. */
public class InventoryDragEvent extends InventoryEvent {
    /**
     * Carries no dragged slots or items, unlike Bukkit.
     */
    public InventoryDragEvent(InventoryView view) { super(view); }
}
