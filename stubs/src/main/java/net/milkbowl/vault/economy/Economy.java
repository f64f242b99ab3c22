/*
 * Stand-in for Vault's Economy service: a player's money. HyperHud reaches it by reflection only.
 */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);
}
