/*
 * Produces pack files that blank out one boss bar colour so the HUD can draw over it. For old
 * clients it writes a whole legacy bars sheet with that colour's strip left empty. In every case
 * it replaces that colour's background and progress sprites with a blank 182×5 image.
 */
package dev.zenlenix.hud.pack;

import java.util.List;
import java.util.Map;

/**
 * Boss bar textures for the pack: the chosen colour's bar is made transparent so the HUD can
 * use it.
 */
public final class BossBars {

    /**
     * An index into this list picks the matching row of SHADES and the strip position in the
     * legacy sheet.
     */
    public static final List<String> COLOURS =
        List.of("pink", "blue", "red", "green", "yellow", "purple", "white");

    /** Base colours of the two halves of each colour's bar. */
    private static final int[][] SHADES = {
        {0x5F0F4C, 0xEC00B8}, {0x00485E, 0x00B7EC},
        {0x5E150A, 0xEC3500}, {0x0B5E00, 0x1DEC00},
        {0x5E5E00, 0xE9EC00}, {0x31005E, 0x7B00EC},
        {0x5E5E5E, 0xECECEC}
    };

    /** Segment counts of the notched overlays. */
    private static final int[] NOTCHES = {6, 10, 12, 20};

    private BossBars() {}

    public static void add(Fonts to, String colour, boolean old) {
        if (old) {
            // A colour not in COLOURS gives index -1, which matches no strip, so every strip is
            // drawn.
            to.file("assets/minecraft/textures/gui/bars.png",
                Png.write(bars(COLOURS.indexOf(colour))));
        }

        // Newer clients use per-colour sprites; both are replaced with blank images.
        byte[] clear = Png.write(new Png.Pixels(182, 5));

        for (Map.Entry<String, byte[]> e : Map.of(
            "_background", clear,
            "_progress", clear).entrySet()) {
            to.file("assets/minecraft/textures/gui/sprites/boss_bar/" + colour + e.getKey() + ".png",
                e.getValue());
        }
    }

    /**
     * The legacy bars sheet with every colour strip drawn except {@code clear}, which is left
     * transparent, followed by the notch overlays.
     */
    static Png.Pixels bars(int clear) {
        Png.Pixels p = new Png.Pixels(256, 256);

        for (int i = 0; i < COLOURS.size(); i++) {
            if (i == clear) continue;
            for (int half = 0; half < 2; half++) {
                int base = SHADES[i][half];
                for (int y = 0; y < 5; y++) {
                    double light = (y == 0 || y == 4) ? 0.6
                                 : (y == 1) ? 1.0 : 0.85;
                    for (int x = 0; x < 182; x++) {
                        double l = (x == 0 || x == 181) ? 0.6 : light;
                        // Colour i fills rows i*10 to i*10+9, with the first half above the
                        // second; red (2), for example, takes rows 20-24 and 25-29. Rows 0 and 4
                        // and columns 0 and 181 are scaled to 0.6, row 1 is full, and rows 2 and 3
                        // are 0.85.
                        p.set(x, i * 10 + half * 5 + y, 0xFF00_0000 | shade(base, l));
                    }
                }
            }
        }
        // Notch columns on translucent black.
        for (int n = 0; n < NOTCHES.length; n++) {
            for (int half = 0; half < 2; half++) {
                for (int k = 1; k < NOTCHES[n]; k++) {
                    // Each overlay has N-1 notches, at k/N of the 182-pixel width: for 6 segments
                    // x is 30, 61, 91, 121 and 152. The overlays start at row 80, one 10-row pair
                    // per count.
                    int x = Math.round(182f * k / NOTCHES[n]);
                    for (int y = 0; y < 5; y++) p.set(x, 80 + n * 10 + half * 5 + y, 0xC0000000);
                }
            }
        }

        return p;
    }

    private static int shade(int c, double l) {
        // Each channel is scaled and truncated: 0xEC (236) at 0.85 becomes 200.
        return ((int) ((c >> 16 & 0xFF) * l) << 16)
             | ((int) ((c >> 8  & 0xFF) * l) << 8)
             |  (int) ((c & 0xFF) * l);
    }
}
