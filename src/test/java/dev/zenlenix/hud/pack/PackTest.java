package dev.zenlenix.hud.pack;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the pack: spaces, PNG files, lasting characters and the fonts made of pictures. */
class PackTest {

    @TempDir Path dir;
    final List<String> warned = new ArrayList<>();

    static Image image(String name, int width, int height, int frames) {
        Png.Pixels p = new Png.Pixels(width, height);
        Arrays.fill(p.argb(), 0xFF00FF00);
        return new Image(name, p, frames, 0, height / frames, 0, false, 0, 0);
    }

    static JsonObject provider(Fonts fonts, String font, int index) {
        String json = new String(fonts.files().get("assets/hyperhud/font/" + font + ".json"));
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("providers").get(index).getAsJsonObject();
    }

    @Test
    void spacesMoveByTheirAdvance() {
        Spaces s = new Spaces(0xE400);
        for (int n = -5000; n <= 5000; n += 7) {
            assertEquals(n, s.move(n).codePoints().map(s::advance).sum(), "move " + n);
        }
        assertEquals("", s.move(0));
        assertEquals(new String(new int[] {0xE400 + 18, 0xE400 + 16}, 0, 2), s.move(-5));
        assertEquals(0, s.advance('a'));
    }

    @Test
    void pngsKeepTheirPixels() throws IOException {
        Png.Pixels p = new Png.Pixels(3, 2, new int[] {0xFF102030, 0x80FFFFFF, 0, 0x01000000, 0xFFFFFFFF, 0x7F123456});
        assertArrayEquals(p.argb(), Png.read(Png.write(p)).argb());
        IOException wide = assertThrows(IOException.class, () -> Png.read(Png.write(new Png.Pixels(2000, 1))));
        assertTrue(wide.getMessage().startsWith("it is 2000x1 pixels"));
        byte[] png = Png.write(p);
        png[1] = 'X';
        assertEquals("it is not a PNG picture", assertThrows(IOException.class, () -> Png.read(png)).getMessage());
        assertThrows(IOException.class, () -> Png.read(Arrays.copyOf(Png.write(p), 40)));
        // a grey picture keeps the grey it stores
        BufferedImage grey = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
        grey.getRaster().setSamples(0, 0, 2, 1, 0, new int[] {64, 200});
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ImageIO.write(grey, "png", written);
        assertArrayEquals(new int[] {0xFF404040, 0xFFC8C8C8}, Png.read(written.toByteArray()).argb());
    }

    @Test
    void idsLastFromOneStartToTheNext() throws IOException {
        Path file = dir.resolve("ids.yml");
        Ids ids = Ids.load(file, warned::add);
        assertEquals(0, ids.of(Ids.HUD, "a"));
        assertEquals(1, ids.of(Ids.HUD, "b"));
        assertEquals(0, ids.of(Ids.HUD, "a"));
        assertEquals(0, ids.of(Ids.TEXT, "t"));
        ids.save();

        // b alone is used: a keeps its number one start longer, and a pack still shown holds 2.
        ids = Ids.load(file, warned::add, List.of(Map.of("gone", 2)), false);
        assertEquals(1, ids.of(Ids.HUD, "b"));
        assertEquals(3, ids.of(Ids.HUD, "c"));
        assertEquals(1, ids.of(Ids.TEXT, "u"));
        ids.save();
        assertTrue(Files.readString(file).contains("\nold a: 0\n"));

        // Kept, the old lines still hold their numbers; otherwise they are given away.
        assertEquals(4, Ids.load(file, warned::add, List.of(), true).of(Ids.HUD, "d"));
        ids = Ids.load(file, warned::add);
        assertEquals(0, ids.of(Ids.HUD, "d"));
        assertEquals(0, ids.of(Ids.TEXT, "t"));
        assertEquals(2, ids.texts());
        assertEquals(List.of(), warned);

        // A number belongs to one key: a repeated line is not used, and an old line loses to a hud line.
        Files.writeString(file, "hud x: 5\nnonsense\nhud y: 5\nold z: 5\n");
        ids = Ids.load(file, warned::add, List.of(), true);
        assertEquals(5, ids.of(Ids.HUD, "x"));
        assertEquals(0, ids.of(Ids.HUD, "y"));
        assertEquals(1, ids.of(Ids.HUD, "z"));
        assertTrue(warned.get(0).startsWith("ids.yml: 2 lines are not used ('nonsense', 'hud y: 5')"), warned.get(0));
        try (var copies = Files.list(dir)) {
            assertEquals(1, copies.filter(f -> f.getFileName().toString().startsWith("ids.yml.broken-")).count());
        }
    }

    @Test
    void picturesBecomeGlyphs() {
        Fonts fonts = new Fonts(Ids.load(dir.resolve("ids.yml"), warned::add), 0xE400);
        Png.Pixels p = new Png.Pixels(16, 8);
        p.set(9, 3, 0xFF000000); // ink ends at column 10
        Image half = new Image("half", p, 1, 0, 8, 0, false, 0, 0);
        List<Drawn> text = fonts.inText(half);
        assertSame(text, fonts.inText(half));
        assertEquals(List.of(new Drawn.Glyph(0xE400 + 32, 0, 11)), text.get(0).glyphs());
        assertEquals(16, text.get(0).width());
        assertArrayEquals(new int[] {0xE400, 0xE400 + 33}, fonts.textRange());

        // Drawn higher than its own height, a picture is padded with empty rows below it.
        fonts.inHud(image("low", 8, 8, 1), 8, 12);
        JsonObject low = provider(fonts, "hud", 1);
        assertEquals("hyperhud:font/low12/low.png", low.get("file").getAsString());
        assertEquals(12, low.get("height").getAsInt());
        assertEquals(12, low.get("ascent").getAsInt());

        // Too tall for one glyph, it is cut into rows, each with its own ascent.
        Drawn tall = fonts.inHud(image("tall", 16, 512, 1), 300, 100).get(0);
        assertEquals(2, tall.glyphs().size());
        assertEquals(150, provider(fonts, "hud", 2).get("height").getAsInt());
        assertEquals(-50, provider(fonts, "hud", 3).get("ascent").getAsInt());
        assertTrue(assertThrows(Fonts.CannotDraw.class, () -> fonts.inHud(image("odd", 15, 300, 1), 7, 0))
                .getMessage().contains("can't be cut at height 7"));
        assertTrue(assertThrows(Fonts.CannotDraw.class, () -> fonts.inHud(image("tall", 16, 512, 1), 300, 200))
                .getMessage().endsWith("move it down by 50"));

        // An animation gives a glyph per frame.
        assertEquals(3, fonts.inHud(image("spin", 8, 24, 3), 8, 8).size());
    }

    @Test
    void barsFillStepByStep() {
        Fonts fonts = new Fonts(Ids.load(dir.resolve("ids.yml"), warned::add), 0xE400);
        // Step s of 3 fills round(10 * s / 3) pixels: 3, 7 and 10.
        List<Drawn> right = fonts.bar(image("fill", 10, 2, 1), 2, 2, Fonts.Direction.RIGHT, 3);
        assertEquals(List.of(), right.get(0).glyphs());
        assertEquals(List.of(4, 8, 11), right.subList(1, 4).stream().map(d -> d.glyphs().get(0).advance()).toList());
        // Filling from the right, every step reaches the right edge.
        assertEquals(11, fonts.bar(image("fill", 10, 2, 1), 2, 2, Fonts.Direction.LEFT, 5).get(1).glyphs().get(0).advance());
        assertThrows(Fonts.CannotDraw.class, () -> fonts.bar(image("huge", 300, 2, 1), 2, 2, Fonts.Direction.RIGHT, 5));
    }

    @Test
    void ownLettersAreMeasured() {
        Fonts fonts = new Fonts(Ids.load(dir.resolve("ids.yml"), warned::add), 0xE400);
        Png.Pixels sheet = new Png.Pixels(128, 128);
        for (int x = 8; x < 11; x++) sheet.set(x, 33, 0xFFFFFFFF); // 'A' is row 4, column 1: three pixels wide
        Fonts.TextFont own = fonts.text(16, 14, "mine", sheet);
        assertEquals("hyperhud:t16_14/mine", own.id());
        assertTrue(own.has('A'));
        assertFalse(own.has('B'));
        assertEquals(7, own.advance('A', false));
        assertEquals(8, own.advance(' ', false));
        assertEquals(8, own.advance('A', true));
        Fonts.TextFont plain = fonts.text(8, 7, "default", null);
        assertEquals(6, plain.advance('a', false));
        assertEquals(2, plain.advance('i', false));
        assertEquals(4, plain.advance(' ', false));
        assertThrows(Fonts.CannotDraw.class, () -> fonts.text(8, 9, "default", null));
    }
}
