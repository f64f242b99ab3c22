/* Stand-in for Bukkit's World: its name and the time of day in ticks. */
package org.bukkit;

public interface World {
    String getName();

    long getTime();
}
