/*
 * Stand-in for Paper's Player. It extends Adventure's Audience, so that the boss bar, action bar,
 * title and chat methods are Adventure's own (and Player.class.getMethod("showBossBar", ...)
 * finds them).
 */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;

public interface Player extends Audience, HumanEntity, CommandSender, OfflinePlayer {
    String getName();

    String getDisplayName();

    double getHealth();

    double getMaxHealth();

    double getAbsorptionAmount();

    int getFoodLevel();

    float getSaturation();

    /** Null when the player has no such attribute. */
    AttributeInstance getAttribute(Attribute attribute);

    int getRemainingAir();

    int getMaximumAir();

    int getLevel();

    /** The progress towards the next level, 0 to 1. */
    float getExp();

    int getTotalExperience();

    int getPing();

    World getWorld();

    Location getLocation();

    GameMode getGameMode();

    /** Whether the client has loaded the server's resource pack. */
    boolean hasResourcePack();

    void setResourcePack(UUID id, String url, byte[] sha1, Component prompt, boolean force);
}
