package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** Stand-in for Bukkit's cancellable inventory events. */
public abstract class InventoryEvent extends Event {
    /**
     * Bukkit's InventoryEvent is not cancellable; InventoryInteractEvent is.
     */
    private final InventoryView view; private boolean cancelled;
    protected InventoryEvent(InventoryView view) { this.view = view; }
    public InventoryView getView() { return view; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
