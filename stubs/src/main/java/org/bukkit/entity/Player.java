package org.bukkit.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Stand-in for an online player: keeps and prints the messages and menus it gets; ops have every permission. */
public class Player implements CommandSender, OfflinePlayer {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final String name; private final boolean op;
    private volatile boolean online = true; private volatile InventoryView view;
    public Player(String name, boolean op) { this.name = name; this.op = op; }
    @Override public String getName() { return name; }
    /**
     * Only ops get any permission; Bukkit also grants non-ops permissions that default to true or
     * are attached.
     */
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public void sendMessage(String message) { message = ConsoleCommandSender.plain(message); messages.add(message); System.out.println("[" + name + "] " + message); }
    public boolean isOnline() { return online; }
    public void quit() { online = false; view = null; }
    public InventoryView getOpenInventory() { return view; }
    public InventoryView openInventory(Inventory inventory) {
        StringBuilder shown = new StringBuilder("[" + name + "] menu \"" + inventory.getTitle() + "\":");
        for (int slot = 0; slot < inventory.getSize(); slot++) if (inventory.getItem(slot) != null) {
            String label = inventory.getItem(slot).getItemMeta().getDisplayName().trim();
            shown.append(' ').append(slot).append('=').append(inventory.getItem(slot).getType()).append(label.isEmpty() ? "" : " \"" + label + "\"");
        }
        System.out.println(ConsoleCommandSender.plain(shown.toString()));
        return view = new InventoryView(inventory);
    }
    /**
     * No InventoryCloseEvent is fired, unlike Bukkit.
     */
    public void closeInventory() { view = null; System.out.println("[" + name + "] menu closed"); }
}
