/*
 * Loads Minecraft's default-font sheets once, when the class loads, and answers how far each
 * letter moves the text. Each provider in the resource has rows of letters and a matching row of
 * hex digits giving each letter's ink width. Letters map to the first sheet that holds them.
 */
package dev.zenlenix.hud.pack;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Minecraft's default-font sheets and letter widths, read from vanilla-font.json in the jar.
 */
public final class VanillaFont {
  /** One sheet of the default font: its picture file, height, ascent and rows of letters. */
  public record Sheet(String file, int height, int ascent, List<String> rows) {
  }

  /** Where a letter lives: on which sheet and how wide its ink is. */
  private record Letter(Sheet sheet, int pixels) {
  }

  /**
   * Any failure in load() is thrown while the class initialises, so no instance exists without the
   * font data.
   */
  private static final VanillaFont FONT = load();

  private final List<Sheet> sheets = new ArrayList<>();
  private final Map<Integer, Letter> letters = new HashMap<>();

  public static VanillaFont get() {
    return FONT;
  }

  private static VanillaFont load() {
    var font = new VanillaFont();
    try (var in = VanillaFont.class.getResourceAsStream("/vanilla-font.json")) {
      var all = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
      for (var e : all.getAsJsonArray("providers")) {
        var o = e.getAsJsonObject();
        var rows = new ArrayList<String>();
        o.getAsJsonArray("chars").forEach(row -> rows.add(row.getAsString()));
        var sheet = new Sheet(o.get("file").getAsString(), o.get("height").getAsInt(),
          o.get("ascent").getAsInt(), rows);
        font.sheets.add(sheet);
        var widths = o.getAsJsonArray("widths");
        for (var r = 0; r < rows.size(); r++) {
          var row = rows.get(r).codePoints().toArray();
          var w = widths.get(r).getAsString();
          for (var c = 0; c < row.length; c++) {
            // Code point 0 marks an empty cell; the width digit at the same index is read as hex,
            // so 'a' means 10 pixels.
            if (row[c] != 0) font.letters.putIfAbsent(row[c], new Letter(sheet, Character.digit(w.charAt(c), 16)));
          }
        }
      }
      return font;
    } catch (IOException | RuntimeException e) {
      // It ships inside the jar, so failing to read it is fatal.
      throw new IllegalStateException("vanilla-font.json in the jar can't be read", e);
    }
  }

  public List<Sheet> sheets() {
    return sheets;
  }

  public boolean has(int code) {
    return code == ' ' || letters.containsKey(code);
  }

  /** How far a letter draws at the given size, in pixels, including the 1-pixel gap after it. */
  public int advance(int code, int size) {
    // Example: 4 pixels at size 8, and round(64 / 8) = 8 at size 16.
    if (code == ' ') return Math.round(4 * size / 8f);
    var l = letters.get(code);
    // Ink width scaled from size 8, rounded half up, plus the gap. Example: width 5 gives 6 at
    // size 8, and 0.5 + 7.5 = 8 plus 1, so 9, at size 12.
    return l == null ? 0 : (int) (0.5 + l.pixels() * (size / 8f)) + 1;
  }

  /** How far a letter draws at the normal size; letters not in the sheets are guessed: 0 for non-spacing marks and the zero-width non-joiner, 9 for wide scripts and emoji, 5 for everything else. */
  public int plainAdvance(int code) {
    if (has(code)) return advance(code, 8);
    if (Character.getType(code) == Character.NON_SPACING_MARK || code == 0x200C) return 0;
    return Character.isIdeographic(code) || code >= 0xAC00 && code <= 0xD7A3
      || code >= 0x3040 && code <= 0x30FF || code >= 0xFF01 && code <= 0xFF60 || code >= 0x1F300 ? 9 : 5;
  }
}
