/*
 * Holds a picture whose frames are stacked top to bottom in one strip, together with its layout
 * values, and works out which frame to show at a given time. Each frame's rows are the strip
 * height divided by the frame count.
 */
package dev.zenlenix.hud.pack;

/** A picture with all its frames stacked in one strip. */
public final class Image {
  private final String name;
  private final int width, rows, frames;
  private final double fps;
  private final int height, y;
  private final boolean menu;
  private final int menuX, menuY;
  /** Dropped by release(). */
  private Png.Pixels strip;

  public Image(String name, Png.Pixels strip, int frames, double fps, int height, int y, boolean menu, int menuX, int menuY) {
    this.name = name;
    this.strip = strip;
    width = strip.width();
    // Integer division: a 16x48 strip with 3 frames has 16 rows per frame, and any rows left over
    // are never shown.
    rows = strip.height() / frames;
    this.frames = frames;
    this.fps = fps;
    this.height = height;
    this.y = y;
    this.menu = menu;
    this.menuX = menuX;
    this.menuY = menuY;
  }

  public String name() {
    return name;
  }

  public int frames() {
    return frames;
  }

  public int height() {
    return height;
  }

  public boolean menu() {
    return menu;
  }

  public int menuX() {
    return menuX;
  }

  public int menuY() {
    return menuY;
  }

  /** The strip of all frames; null after release(). */
  public Png.Pixels strip() {
    return strip;
  }

  public void release() {
    strip = null;
  }

  public int pixelWidth() {
    return width;
  }

  public int pixelHeight() {
    return rows;
  }

  public int frameAt(long millis) {
    return frameAtRate(millis, fps);
  }

  /** Animation driven by the server tick, shown every {@code every} ticks: the rate is capped at one frame per update. */
  public int frameAt(long tick, int every) {
    // One tick is 50 ms; shown every 4 ticks, the rate is capped at 5 frames per second.
    return frameAtRate(tick * 50, Math.min(fps, 20.0 / every));
  }

  private int frameAtRate(long millis, double rate) {
    // The 1.0e-3 lifts a product such as 2.9999 from float error to the next frame, and floorMod
    // loops the animation and keeps negative times in range. Example: 10 fps at 250 ms gives
    // floor(2.501) = 2 of 3 frames.
    return frames == 1 || rate <= 0 ? 0 : (int) Math.floorMod((long) Math.floor(millis * rate / 1000.0 + 1.0e-3), (long) frames);
  }

  /** The ascent that keeps the same text bottom for every height. */
  public int textAscent() {
    // Example: height 8 and y 0 give min(8, floor(7.5)) = 7.
    return Math.min(height, (int) Math.floor(height / 2.0 + 3.5)) - y;
  }
}
