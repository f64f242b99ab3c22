/* Stand-in for Paper's ItemMeta: an item's display name. */
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

/**
 * A class here, unlike Bukkit's interface, so callers can create one with new.
 */
public class ItemMeta implements Cloneable {

    private Component displayName;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public Component displayName() {
        return displayName;
    }

    /** Null removes the name. */
    public void displayName(Component name) {
        displayName = name;
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
