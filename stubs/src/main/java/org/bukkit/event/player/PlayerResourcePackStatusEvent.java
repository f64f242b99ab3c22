/* Stand-in for Paper's PlayerResourcePackStatusEvent: a client's answer about a resource pack. */
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.entity.Player;

public class PlayerResourcePackStatusEvent extends PlayerEvent {

    public enum Status {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL,
        FAILED_RELOAD, DISCARDED
    }

    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, UUID id, Status status) {
        super(player);
        this.id = id;
        this.status = status;
    }

    /** The id of the pack the answer is about. */
    public UUID getID() {
        return id;
    }

    public Status getStatus() {
        return status;
    }
}
