/* Stand-in for the ZenleNix plug-in itself: the server enables it so that HyperHud's depend is met. */
package dev.zenlenix.runtime;

import org.bukkit.plugin.java.JavaPlugin;

public final class ZenleNixPlugin extends JavaPlugin {
}
