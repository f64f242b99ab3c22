/*
 * Turns a signed pixel shift into a string of space characters and declares those characters in a
 * font provider. base + i moves right by 2^i, and base + 16 + i moves left by 2^i, for i from 0 to
 * 10.
 */
package dev.zenlenix.hud.pack;

import com.google.gson.JsonObject;

/**
 * Space characters with power-of-two widths, starting at {@code base}, that move HUD text left and right.
 */
public record Spaces(int base) {

  /** How many characters from base on are reserved for the spaces. */
  public static final int COUNT = 32;
  private static final int POWERS = 11;   // widths 1 to 1024
  private static final int BACK = 16; // offset of the first character for a negative gap

  /** n > 0 moves right, n < 0 moves left, 0 gives the empty string. */
  public String move(int n) {
    if (n == 0) return "";
    var out = new StringBuilder();
    int left = Math.abs(n), from = n < 0 ? base + BACK : base;
    // Shifts of 2048 or more are first cut down by 1024-wide characters; then each set bit of the
    // rest adds one character. Example: move(-5) gives base + 18, then base + 16.
    for (; left >= (1 << POWERS); left -= 1 << (POWERS - 1)) out.appendCodePoint(from + POWERS - 1);
    for (var i = POWERS - 1; i >= 0; i--) if ((left >> i & 1) != 0) out.appendCodePoint(from + i);
    return out.toString();
  }

  /** How many pixels a gap character moves the text; 0 for everything else. */
  public int advance(int code) {
    // Inverts move(): base + 2 gives 4, and base + 18 gives -4.
    var i = code - base;
    if (i >= 0 && i < POWERS) return 1 << i;
    i -= BACK;
    if (i >= 0 && i < POWERS) return -(1 << i);
    return 0;
  }

  /** The font provider that gives every gap character its advance. */
  JsonObject provider() {
    var advances = new JsonObject();
    for (var i = 0; i < POWERS; i++) {
      advances.addProperty(Character.toString(base + i), 1 << i);
      advances.addProperty(Character.toString(base + BACK + i), -(1 << i));
    }
    var out = new JsonObject();
    out.addProperty("type", "space");
    out.add("advances", advances);
    return out;
  }
}
