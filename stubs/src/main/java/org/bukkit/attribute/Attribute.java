/*
 * Stand-in for Paper's Attribute: constants held in static fields, as 1.21.4 has them, so that
 * callers can look one up by name through reflection.
 */
package org.bukkit.attribute;

public final class Attribute {

    public static final Attribute ARMOR = new Attribute();

    private Attribute() {}
}
