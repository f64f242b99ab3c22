/* Stand-in for Bukkit's ItemStack: an item of no particular kind that keeps its meta. */
package org.bukkit.inventory;

import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private ItemMeta meta;

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy, as in Bukkit: changes count once handed back with setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack();
        copy.setItemMeta(meta);
        return copy;
    }
}
