/* Stand-in for ZenleNix's entity value: an entity (here always a player) by its id. */
package dev.zenlenix.runtime;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class EntityValue {

    public final UUID id;

    public EntityValue(UUID id) {
        this.id = id;
    }

    /** The online player's name, else the id. */
    public String name() {
        try {
            Player player = Bukkit.getPlayer(id);
            if (player != null) return player.getName();
        } catch (RuntimeException | LinkageError noServer) {
            // Outside a running server (no Bukkit classes, or no server yet) the id is all there is.
        }
        return id.toString();
    }
}
