package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the server console: has every permission, keeps and prints what it is sent. */
public class ConsoleCommandSender implements CommandSender {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    @Override public String getName() { return "Server"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(String message) { message = plain(message); messages.add(message); System.out.println(message); }
    /** The text without its § colour codes, as a reader sees it. */
    public static String plain(String text) { return text.replaceAll("§.", ""); }
}
