/* Stand-in for Bukkit's PluginCommand: a command from a plugin.yml and what runs it. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private volatile CommandExecutor executor;
    private volatile TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        // The name is dropped here, unlike Bukkit, where getName gives it back.
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
