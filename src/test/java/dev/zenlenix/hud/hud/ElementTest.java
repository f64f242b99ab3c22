package dev.zenlenix.hud.hud;

import static org.junit.jupiter.api.Assertions.*;

import dev.zenlenix.hud.layout.Line;
import dev.zenlenix.hud.layout.Look;
import dev.zenlenix.hud.layout.Piece;
import dev.zenlenix.hud.pack.Drawn;
import dev.zenlenix.hud.pack.Fonts;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Filling templates, reading amounts, matching ranges and the steps of bars and icon rows. */
class ElementTest {

    static Values values(Map<String, Object> map) {
        return new Values() {
            public Object get(String name) { return map.get(name); }
            public String text(String element) { return null; }
        };
    }

    @Test
    void templatesFillValues() {
        Values v = values(Map.of("a", 5, "b", 2.5, "name", "Steve", "lit", new Template.Literal("x&y<z§")));
        assertEquals("5 and 2.50, Steve! {open", new Template("{a} and {B:2}, { name }!{missing} {open").fill(v));
        assertEquals("2.50", new Template("{b: 2}").fill(v));
        assertEquals("x\u0001y\u0002z", new Template("{lit}").fill(v));
        assertEquals("", new Template("{a:9}").fill(v)); // 9 digits is not a count of digits, so a name
        assertEquals("2", Template.number(2.0, -1));
        assertEquals("2.5", Template.number(2.5, -1));
        assertEquals("0", Template.number(-0.001, -1));
        assertEquals("0", Template.number(-0.4, 0));
        assertEquals("0", Template.number(Double.NaN, 2));
        assertEquals("1.250", Template.number(1.25, 3));
    }

    @Test
    void amountsAreFixedOrNamed() {
        Values v = values(Map.of("health", "20", "name", "Steve", "12", 99));
        assertEquals(12, new Element.Amount(12).of(v));
        assertEquals(12, new Element.Amount("12").of(v));
        assertEquals(20, new Element.Amount("{ Health }").of(v));
        assertEquals("20", new Element.Amount("health").raw(v));
        assertEquals(0, new Element.Amount("name").of(v));
        assertEquals(0, new Element.Amount("unset").of(v));
        assertEquals(1.5, Values.number((Object) " 1.5 "));
        assertEquals(0, Values.number((Object) null));
    }

    @Test
    void rangesMatchValues() {
        assertTrue(new Element.Range("0-20").has(20.7));
        assertFalse(new Element.Range("0.0-20.0").has(20.7));
        assertTrue(new Element.Range("-5 - 10").has(-5));
        assertFalse(new Element.Range("0-20").has(-0.5));
        assertTrue(new Element.Range(">=5").has(5));
        assertFalse(new Element.Range(">5").has(5));
        assertTrue(new Element.Range("< 2.5").has("2"));
        assertTrue(new Element.Range("else").has(null));
        assertTrue(new Element.Range("5").has(5.0));
        assertTrue(new Element.Range("Creative").has("creative"));
        assertFalse(new Element.Range("creative").has(null));
        assertThrows(Fonts.CannotDraw.class, () -> new Element.Range("20-0"));
        assertThrows(Fonts.CannotDraw.class, () -> new Element.Range("<x"));
        assertThrows(Fonts.CannotDraw.class, () -> new Element.Range(" "));
    }

    @Test
    void barsAndRowsStepWithTheValue() {
        assertEquals(0, Element.Bar.step(0, 100, 10));
        assertEquals(0, Element.Bar.step(5, 0, 10));
        assertEquals(0, Element.Bar.step(Double.NaN, 100, 10));
        assertEquals(1, Element.Bar.step(1, 100, 10));
        assertEquals(5, Element.Bar.step(50, 100, 10));
        assertEquals(9, Element.Bar.step(99, 100, 10));
        assertEquals(10, Element.Bar.step(150, 100, 10));

        // Ten hearts with halves at 7 of 20: three full, one half, six empty.
        Look look = Look.plain(Fonts.HUD, 0xFFFFFF, false);
        int[] xs = new int[10];
        for (int i = 0; i < 10; i++) xs[i] = i * 10;
        Element row = new Element.Icons("hearts", false, 10, cell('F'), cell('H'), cell('E'), xs,
                new Element.Amount("health"), new Element.Amount(20), look);
        Line line = new Line();
        row.draw(row.state(values(Map.of("health", 7)), new Element.Beat(0, 4)), line);
        StringBuilder drawn = new StringBuilder();
        for (Piece p : line.done()) drawn.append(p.text().replaceAll("[\\uE000-\\uE01F]", ""));
        assertEquals("FFFHEEEEEE", drawn.toString());
    }

    static Drawn cell(char code) {
        return new Drawn(Fonts.HUD, List.of(new Drawn.Glyph(code, 0, 10)), 9);
    }
}
