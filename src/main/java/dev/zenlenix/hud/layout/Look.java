/*
 * Equality over all eight fields lets adjacent pieces merge and lets one style be cached per look.
 */
package dev.zenlenix.hud.layout;

/** What a run of glyphs is drawn in. */
public record Look(String font, int colour, boolean bold, boolean italic,
                   boolean underlined, boolean struck, boolean hidden, boolean shadow) {

    public static Look plain(String font, int colour, boolean shadow) {
        return new Look(font, colour, false, false, false, false, false, shadow);
    }
}
