/* Stand-in for Bukkit's PluginEnableEvent, fired after a plug-in's onEnable. */
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public class PluginEnableEvent extends PluginEvent {
    public PluginEnableEvent(Plugin plugin) {
        super(plugin);
    }
}
