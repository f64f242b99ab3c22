/* Stand-in for Bukkit's Command. */
package org.bukkit.command;

public abstract class Command {
}
