/*
 * Holds, for each vanilla HUD element, a pixel unit and a formula for how far content must rise
 * for a given design height.
 */
package dev.zenlenix.hud.hud;

/**
 * The Minecraft UI element a HUD rides: the boss bar, the action bar or the title.
 *
 * <p>{@link #ascent} is the number of pixels to rise for a design height; {@link #units}
 * turns pixels into this element's units.
 */
public enum Anchor {

    BOSSBAR(1),

    ACTIONBAR(1),

    /**
     * Counts in units of two pixels.
     */
    TITLE(2);

    /**
     * The number of pixels in one unit of this element.
     */
    public final int unit;

    Anchor(int unit) {
        this.unit = unit;
    }

    /**
     * The pixels to rise for a design height.
     *
     * @param y The design height.
     * @param height The height of the content.
     * @return The pixels to rise above the designed position.
     */
    public int ascent(int y, int height) {
        // Only ACTIONBAR uses height. For example, BOSSBAR with y 4 gives 6; ACTIONBAR with height
        // 9 and y 20 gives 9 + 20 - 65 = -36; TITLE with y 5 gives 12 - 2 = 10.
        return switch (this) {
            case BOSSBAR -> 10 - y;
            case ACTIONBAR -> height + y - 65;
            case TITLE -> 12 - Math.floorDiv(y, 2);
        };
    }

    /**
     * A width in pixels, in this element's units.
     *
     * @param pixels The width, in pixels.
     * @return The width in units, rounded down.
     */
    public int units(int pixels) {
        // floorDiv rounds toward negative infinity: 5 pixels on TITLE is 2 units, and -3 pixels is
        // -2.
        return Math.floorDiv(pixels, unit);
    }
}
