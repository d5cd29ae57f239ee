// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command from plugin.yml: runs its executor; false shows the usage with <command> as the label typed. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' while the plug-in is disabled");
        CommandExecutor ex = executor == null && owner instanceof CommandExecutor c ? c : executor;
        boolean ok = ex != null && ex.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
