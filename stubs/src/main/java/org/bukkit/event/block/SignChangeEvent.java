/* Stand-in for Paper's SignChangeEvent: the lines a player wrote on a sign. */
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class SignChangeEvent extends Event {

    private final Player player;
    private final List<Component> lines;

    public SignChangeEvent(Player player, List<Component> lines) {
        this.player = player;
        this.lines = new ArrayList<>(lines);
    }

    public Player getPlayer() {
        return player;
    }

    /** The lines as they stand now. */
    public List<Component> lines() {
        return List.copyOf(lines);
    }

    public void line(int index, Component line) {
        lines.set(index, line);
    }
}
