/*
 * Stand-in for the Vault plug-in: registers an Economy with the services manager that answers
 * from the console's ledger, the coin "money" of ZenleNix's balances.
 */
package net.milkbowl.vault;

import dev.zenlenix.api.ZenleNixAPI;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        Economy money = player -> ZenleNixAPI.balance(player.getUniqueId(), "money");
        getServer().getServicesManager().register(Economy.class, money, this, ServicePriority.Normal);
    }
}
