package org.bukkit.event.inventory;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.InventoryView;

/** Stand-in for Bukkit's InventoryClickEvent. */
public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot; private final CommandSender who;
    public InventoryClickEvent(InventoryView view, int rawSlot, CommandSender who) { super(view); this.rawSlot = rawSlot; this.who = who; }
    public int getRawSlot() { return rawSlot; }
    /**
     * Returns a CommandSender, where Bukkit returns a HumanEntity.
     */
    public CommandSender getWhoClicked() { return who; }
}
