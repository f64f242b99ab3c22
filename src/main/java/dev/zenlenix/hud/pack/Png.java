/*
 * Turns PNG bytes into a grid of ARGB ints and back. Reading checks the size, the signature and
 * the header dimensions before ImageIO decodes anything. Writing builds an 8-bit RGBA file by
 * hand: rows filtered with Up, one deflate stream in a single IDAT chunk, then IEND.
 */
package dev.zenlenix.hud.pack;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/**
 * Reads and writes PNG files with what Java itself has: ImageIO for reading, a small encoder for writing.
 */
public final class Png {
  /** Limits so that a picture can't take too much memory. */
  public static final int MAX_BYTES = 4 << 20;
  /**
   * 4 << 20 is 4,194,304 pixels, which the error message reports as 4 million.
   */
  public static final int MAX_PIXELS = 4 << 20;

  public record Pixels(int width, int height, int[] argb) {
    public Pixels(int width, int height) {
      // A new array is all zero, so every pixel starts fully transparent.
      this(width, height, new int[width * height]);
    }

    public int get(int x, int y) {
      // Rows are stored one after another, so (x, y) sits at y * width + x.
      return argb[y * width + x];
    }

    public void set(int x, int y, int value) {
      argb[y * width + x] = value;
    }

    /**
     * Copies the rectangle one row at a time; it must lie inside this picture.
     */
    public Pixels part(int x, int y, int w, int h) {
      var out = new Pixels(w, h);
      for (var r = 0; r < h; r++) {
        System.arraycopy(argb, (y + r) * width + x, out.argb, r * w, w);
      }
      return out;
    }
  }

  private Png() {
  }

  public static Pixels read(byte[] bytes) throws IOException {
    if (bytes.length > MAX_BYTES) {
      throw new IOException("it is larger than " + (MAX_BYTES >> 20) + " MB");
    }
    // 33 bytes is the 8-byte signature plus a full IHDR chunk (length, type, 13 data bytes, CRC),
    // so the width and height reads below stay inside the array.
    if (bytes.length < 33) {
      throw new IOException("it is not a PNG picture");
    }
    for (var i = 0; i < SIGNATURE.length; i++) {
      if (bytes[i] != SIGNATURE[i]) {
        throw new IOException("it is not a PNG picture");
      }
    }
    // Width and height follow the signature, the chunk length and the type; checking them first
    // turns away a large picture before any pixels are decoded.
    int w = bigEndian(bytes, 16), h = bigEndian(bytes, 20);
    if (w < 1 || h < 1 || w > 1024 || h > 65536 || (long) w * h > MAX_PIXELS) {
      throw new IOException("it is " + w + "x" + h + " pixels; at most 1024 wide and " + (MAX_PIXELS >> 20) + " million pixels are possible");
    }
    BufferedImage image;
    try {
      ImageIO.setUseCache(false); // never spill pictures into a cache file; keep them in memory.
      image = ImageIO.read(new ByteArrayInputStream(bytes));
    } catch (RuntimeException | IOException e) {
      // A damaged picture may make the decoder throw an unchecked exception; report it like any other damage.
      throw new IOException("it is damaged (" + e.getMessage() + ")");
    }
    // The decoded size must match the header that was checked, so the limits hold for the pixels
    // actually read.
    if (image == null || image.getWidth() != w || image.getHeight() != h) {
      throw new IOException("it can't be read as a PNG picture");
    }
    var out = new Pixels(w, h);
    // getRGB gives packed ARGB for any source colour type, but brightens a grey picture, which
    // ImageIO reads as linear grey; there the stored grey is taken from the raster, with the alpha
    // getRGB gave.
    image.getRGB(0, 0, w, h, out.argb, 0, w);
    if (image.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
      var raster = image.getRaster();
      var most = (1 << image.getColorModel().getComponentSize(0)) - 1;
      for (var y = 0; y < h; y++) {
        for (var x = 0; x < w; x++) {
          var grey = (raster.getSample(x, y, 0) * 255 + most / 2) / most;
          out.set(x, y, out.get(x, y) & 0xFF000000 | grey * 0x010101);
        }
      }
    }
    return out;
  }

  private static int bigEndian(byte[] b, int at) {
    return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
  }

  public static byte[] write(Pixels p) {
    try {
      var compressed = new ByteArrayOutputStream();
      var deflater = new Deflater(9);
      try (var z = new DeflaterOutputStream(compressed, deflater)) {
        // Index 0 of each buffer is the filter byte's slot; before starts all zero, as PNG treats
        // the row above the first one, so the first row is stored as it is.
        var row = new byte[1 + p.width * 4];
        var before = new byte[1 + p.width * 4];
        var line = new byte[1 + p.width * 4];
        for (var y = 0; y < p.height; y++) {
          for (var x = 0; x < p.width; x++) {
            int c = p.get(x, y);
            row[1 + x * 4] = (byte) (c >> 16); // ARGB to RGBA
            row[2 + x * 4] = (byte) (c >> 8);
            row[3 + x * 4] = (byte) c;
            row[4 + x * 4] = (byte) (c >>> 24);
          }
          line[0] = 2; // filter type Up: each byte minus the one above it
          for (var i = 1; i < row.length; i++) {
            // Byte subtraction wraps modulo 256, which is how the Up filter is defined.
            line[i] = (byte) (row[i] - before[i]);
          }
          z.write(line);
          // The unfiltered row becomes the one above for the next row.
          System.arraycopy(row, 0, before, 0, row.length);
        }
      } finally {
        deflater.end(); // frees the native memory at once instead of waiting for the garbage collector
      }
      var out = new ByteArrayOutputStream();
      var data = new DataOutputStream(out);
      data.write(SIGNATURE);
      var head = new ByteArrayOutputStream();
      var header = new DataOutputStream(head);
      header.writeInt(p.width);
      header.writeInt(p.height);
      // After the bit depth and colour type, the three zeros choose deflate, standard filtering
      // and no interlace.
      header.write(new byte[]{8, 6, 0, 0, 0}); // 8 bit, RGBA
      chunk(data, "IHDR", head.toByteArray());
      chunk(data, "IDAT", compressed.toByteArray());
      chunk(data, "IEND", new byte[0]);
      return out.toByteArray();
    } catch (IOException e) {
      // All the streams here are in memory, so write declares no checked exception and wraps it
      // instead.
      throw new IllegalStateException(e);
    }
  }

  private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

  /**
   * Writes one chunk: length, type, content, then the CRC over type and content.
   */
  private static void chunk(DataOutputStream out, String type, byte[] content) throws IOException {
    var name = type.getBytes(StandardCharsets.US_ASCII);
    var crc = new CRC32();
    crc.update(name);
    crc.update(content); // only type and content count, never the length
    out.writeInt(content.length);
    out.write(name);
    out.write(content);
    out.writeInt((int) crc.getValue());
  }
}
