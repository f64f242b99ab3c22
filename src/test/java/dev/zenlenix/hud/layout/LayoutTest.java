package dev.zenlenix.hud.layout;

import static org.junit.jupiter.api.Assertions.*;

import dev.zenlenix.hud.pack.Drawn;
import dev.zenlenix.hud.pack.Fonts;
import dev.zenlenix.hud.pack.Ids;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Laying out formatted text and placing pictures and text on a line. */
class LayoutTest {

    @TempDir Path dir;

    Fonts.TextFont font() {
        return new Fonts(Ids.load(dir.resolve("ids.yml"), w -> {}), 0xE400).text(8, 7, "default", null);
    }

    @Test
    void textIsLaidOutWithItsFormatting() {
        Fonts.TextFont font = font();
        Look red = new Look(font.id(), 0xFF5555, false, false, false, false, false, true);
        Look bold = new Look(font.id(), 0xFF5555, true, false, false, false, false, true);
        Text.Run run = Text.run("&cab§lc\u4e00", font, true);
        // A letter the font lacks is drawn as '?'; bold adds a pixel.
        assertEquals(List.of(new Piece(red, "ab"), new Piece(bold, "c?")), run.pieces());
        assertEquals(6 + 6 + 7 + 7, run.width());
        // A colour ends bold; §x gives any colour; the stand-ins of filled values come back as & and <.
        Text.Run after = Text.run("§l§4a§x§1§2§3§4§5§6b\u0001\u0002§r\u0007", font, false);
        assertEquals(List.of(new Piece(new Look(font.id(), 0xAA0000, false, false, false, false, false, false), "a"),
                new Piece(new Look(font.id(), 0x123456, false, false, false, false, false, false), "b&<")), after.pieces());
        // Plain width asks the lookup first and the game's font for what it does not know.
        assertEquals(3 + 9 + 7, Text.plainWidth("x\u4e00§la", code -> code == 'x' ? 3 : -10_000));
    }

    @Test
    void linesPlaceEveryPieceAndEndWhereTheyStarted() {
        Look hud = Look.plain(Fonts.HUD, 0xFFFFFF, false);
        Look red = Look.plain(Fonts.HUD, 0xFF0000, false);
        Drawn two = new Drawn(Fonts.HUD, List.of(new Drawn.Glyph('A', 0, 5), new Drawn.Glyph('B', 8, 5)), 12);
        Line line = new Line();
        line.picture(two, 10, hud);
        line.picture(two, 20, red);
        line.picture(new Drawn(Fonts.HUD, List.of(), 3), 100, red); // nothing to draw: no move either
        line.text(new Text.Run(List.of(new Piece(hud, "C")), 6), -4);
        assertEquals(List.of(
                // A move takes the look before it while that is the HUD font's, so no piece more.
                new Piece(hud, Fonts.HUD_SPACES.move(10) + "A" + Fonts.HUD_SPACES.move(3) + "B"
                        + Fonts.HUD_SPACES.move(-3)),
                new Piece(red, "A" + Fonts.HUD_SPACES.move(3) + "B" + Fonts.HUD_SPACES.move(-37)),
                new Piece(hud, "C" + Fonts.HUD_SPACES.move(-2))), line.done());
    }
}
