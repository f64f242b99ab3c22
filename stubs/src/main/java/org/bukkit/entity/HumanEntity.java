/* Stand-in for Bukkit's HumanEntity: a player as the holder of an open inventory. */
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.permissions.Permissible;

public interface HumanEntity extends Permissible {
    void openInventory(Inventory inventory);

    void closeInventory();
}
