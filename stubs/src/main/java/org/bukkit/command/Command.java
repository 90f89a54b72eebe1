package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** Stand-in for a plug-in's command from plugin.yml: runs its executor while the plug-in is enabled. */
public class Command {
    private final Plugin owner; private CommandExecutor executor;
    public Command(Plugin owner) { this.owner = owner; }
    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled owner gives false here; Bukkit's PluginCommand throws a CommandException
        // instead.
        return owner.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }
}
