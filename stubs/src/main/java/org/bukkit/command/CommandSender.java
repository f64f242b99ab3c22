/* Stand-in for Bukkit's CommandSender: whoever runs a command, the console or a player. */
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    /** Text with section-sign colour codes. */
    void sendMessage(String message);
}
