/*
 * Keeps a stable number for every key from one run to the next by reading and writing ids.yml,
 * whose lines have the form "section key: number". Loading reads the file, then adds the numbers
 * held by packs to an owner map, so no number is handed to a second key. of() gives a key its
 * earlier number while it still owns it, or else the lowest unowned one. Text numbers simply count
 * upward, while HUD numbers stop at a capacity and, past it, reuse a number that only an old line
 * keeps. Calls go load, then any number of of(), then save.
 */
package dev.zenlenix.hud.pack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * The map from keys to characters, kept in ids.yml, so that every picture keeps the
 * same character from one run to the next.
 */
public final class Ids {

  /** The section of characters used in saved text. */
  public static final String TEXT = "text";

  /** The section of HUD characters. */
  public static final String HUD = "hud";

  /** The lines of HUD characters that older packs may still show. */
  private static final String OLD = "old";

  /** The largest number a line in ids.yml may have. */
  private static final int MOST = 1_000_000;

  /** The most distinct HUD characters the pack can show. */
  public static final int HUD_CAPACITY = 33_792;

  /**
   * Written first on every save, so the unchanged-file check in save() can only match a file that
   * begins with these lines.
   */
  private static final String HEADER = """
      # Made by HyperHud: which character every picture has. Keep this file.
      # Deleting it can make pictures in saved text (signs, item names) turn into others.
      """;

  private final Path file;
  private final Consumer<String> log;
  /** Sorted so that ids.yml is written in a stable order. */
  private final Map<String, Integer> text = new TreeMap<>();
  /**
   * One more than the highest text number read or given out; a new text key takes it, and then it
   * grows by one.
   */
  private int nextText;

  /** The HUD characters ids.yml held when it was read. */
  private final Map<String, Integer> before = new HashMap<>();
  /** HUD characters that older packs may still show. */
  private final Map<String, Integer> old = new HashMap<>();
  /** Which key owns which number. A key can keep only the number it already had. */
  private final Map<Integer, String> taken = new HashMap<>();
  /**
   * The HUD numbers used in this run; only these become "hud" lines on save.
   */
  private final Map<String, Integer> hud = new TreeMap<>();
  /**
   * Where the search for a free HUD number starts; it only grows, because every number below it
   * was found in taken, and taken never loses an entry.
   */
  private int lowest;
  /** Every number that must not be given away again: the ones from ids.yml, the ones held by packs, and the ones given out in this run. */
  private final Set<Integer> hard = new HashSet<>();
  /** How many HUD characters the pack can show. */
  private int capacity = HUD_CAPACITY;
  /** The warning about running out of characters is given only once. */
  private static volatile boolean toldFull;

  /** Whether ids.yml is marked kept-for-good; once set, it is written back every time. */
  private boolean forGood;
  /**
   * The section name of the single kept-for-good line.
   */
  private static final String FLAG = "flag";

  /** True when ids.yml existed but could not be read or its broken lines could not be copied: then nothing is written to it. */
  private boolean unreadable;
  /** What is on disk as read, so that writing the same again is skipped. */
  private String content = "";

  /**
   * Only load builds an instance, so reading and merging always come before any call to of().
   */
  private Ids(Path file, Consumer<String> log) {
    this.file = file;
    this.log = log;
  }

  /**
   * Loads with no held packs, without keeping old lines, at the full capacity.
   */
  public static Ids load(Path file, Consumer<String> log) {
    return load(file, log, List.of(), false);
  }

  /**
   * {@code held} is what packs players may still have show for each key. {@code keepAll} keeps the "old" characters from ids.yml too.
   */
  public static Ids load(Path file, Consumer<String> log, Collection<Map<String, Integer>> held, boolean keepAll) {
    return load(file, log, held, keepAll, false, HUD_CAPACITY);
  }

  /** With {@code forGood}, ids.yml is marked so that every later load keeps all characters. */
  public static Ids load(Path file, Consumer<String> log, Collection<Map<String, Integer>> held, boolean keepAll, boolean forGood) {
    return load(file, log, held, keepAll, forGood, HUD_CAPACITY);
  }

  /**
   * The only overload that sets the capacity; all the others pass HUD_CAPACITY.
   */
  static Ids load(Path file, Consumer<String> log, Collection<Map<String, Integer>> held, boolean keepAll, boolean forGood, int capacity) {
    var ids = new Ids(file, log);
    ids.capacity = capacity;
    // Must come before the flag is combined, because a flag line in the file also sets forGood.
    ids.read();
    ids.forGood |= forGood;
    // A file marked kept-for-good forces keepAll, so its old lines survive even when the caller
    // passes false.
    keepAll |= ids.forGood;
    // The numbers written down in ids.yml belong to their keys first.
    ids.before.forEach((key, n) -> ids.taken.put(n, key));
    // Numbers from ids.yml and from held packs must never be given away to another picture.
    ids.hard.addAll(ids.before.values());
    held.forEach(map -> ids.hard.addAll(map.values()));
    if (!keepAll) {
      // Without keepAll, the old lines read from the file are dropped; the held packs refill old
      // just below.
      ids.old.clear();
    }
    for (var pack : held) {
      pack.forEach((key, n) -> {
        // A number that an ids.yml key already owns stays with that key; only a free number
        // becomes an old entry for the pack's key. Example: the file has hud a: 3 and a pack holds
        // b: 3 and c: 4, so 3 stays a's and old gets only c: 4.
        if (ids.taken.putIfAbsent(n, key) == null) {
          ids.old.put(key, n);
        }
      });
    }
    // Old lines that survive claim their numbers, unless an earlier owner already has them.
    ids.old.forEach((key, n) -> ids.taken.putIfAbsent(n, key));
    // Every number from ids.yml also counts as old for its key, so a key not used in this run is
    // written back as an "old" line.
    ids.before.forEach(ids.old::putIfAbsent);
    return ids;
  }

  public boolean unreadable() {
    return unreadable;
  }

  /**
   * A missing file is not an error: everything starts empty, and save creates the file.
   */
  private void read() {
    if (!Files.exists(file)) {
      return;
    }
    byte[] bytes;
    try {
      bytes = Files.readAllBytes(file);
    } catch (IOException e) {
      // Read nothing and write nothing, so the numbers in the file are not lost.
      unreadable = true;
      log.accept("ids.yml can't be read (" + e + "). Nothing is written to it, so it is not lost.");
      return;
    }
    content = new String(bytes, StandardCharsets.UTF_8);
    var all = content.startsWith("\ufeff") ? content.substring(1) : content; // a BOM from a Windows editor is text, not something to stumble over
    var bad = new ArrayList<String>();
    var texts = new HashSet<Integer>();
    var huds = new HashSet<Integer>();
    // \R splits on any line break, so files with Windows or Unix endings read the same.
    for (var line : all.split("\\R")) {
      // Blank lines and lines starting with # are skipped; any other line must parse, or it is
      // collected, cut to 60 characters, for the log.
      if (!line.isBlank() && !line.startsWith("#") && !read(line, texts, huds)) {
        bad.add(line.length() > 60 ? line.substring(0, 60) + "..." : line);
      }
    }
    if (bad.isEmpty()) {
      return;
    }
    // The other lines stay usable; the original is copied aside, and if that fails, the file is never written over.
    var copy = file.resolveSibling(file.getFileName() + ".broken-" + System.currentTimeMillis());
    var copied = true;
    try {
      Files.write(copy, bytes);
    } catch (IOException e) {
      copied = false;
      // With no copy, save is blocked, so the only full record is never replaced by the partial
      // one.
      unreadable = true;
    }
    log.accept("ids.yml: " + bad.size() + (bad.size() == 1 ? " line is" : " lines are") + " not used ('" + String.join("', '", bad.subList(0, Math.min(3, bad.size()))) + "'); all others are. " + (copied ? "A copy is " + copy.getFileName() + "." : "It can't be copied, so it stays as it is."));
  }

  /** One number per key and section; a line that repeats a key, or a number in its section, is not used. */
  private boolean read(String line, Set<Integer> texts, Set<Integer> huds) {
    // The section is whatever comes before the first space, and the number whatever follows the
    // last ": ", so a key may itself contain spaces or ": ". Example: "hud a: b: 7" gives section
    // hud, key "a: b" and number 7.
    int space = line.indexOf(' '), colon = line.lastIndexOf(": ");
    if (space < 0 || colon <= space) {
      return false;
    }
    int n;
    try {
      n = Integer.parseInt(line.substring(colon + 2).trim());
    } catch (NumberFormatException e) {
      return false;
    }
    if (n < 0 || n > MOST) {
      return false;
    }
    var key = line.substring(space + 1, colon);
    return switch (line.substring(0, space)) {
      case TEXT -> {
        // Raised even when the line is then rejected as a repeat, so a number seen in the file is
        // never handed out again.
        nextText = Math.max(nextText, n + 1);
        // A repeated key is rejected before its number is recorded, and a repeated number is
        // rejected before the key is stored.
        yield !text.containsKey(key) && texts.add(n) && text.put(key, n) == null;
      }
      case HUD -> !before.containsKey(key) && huds.add(n) && before.put(key, n) == null;
      // The first old line for a key wins; different keys may share an old number.
      case OLD -> old.putIfAbsent(key, n) == null;
      case FLAG -> {
        // Any kept-for-good line counts as read, but only the value 1 sets the flag, and nothing
        // clears it afterwards.
        forGood |= key.equals("kept-for-good") && n == 1;
        yield key.equals("kept-for-good");
      }
      default -> false;
    };
  }

  /**
   * Text keys get their stored number or the next counter value. HUD keys reuse their earlier
   * number only while they still own it, and otherwise take the lowest number that no key owns.
   */
  public int of(String section, String key) {
    if (section.equals(TEXT)) {
      var have = text.get(key);
      if (have == null) {
        have = nextText++;
        text.put(key, have);
      }
      return have;
    }
    // A key used earlier in this run gets the same number again.
    var have = hud.get(key);
    if (have != null) {
      return have;
    }
    have = before.get(key);
    if (have == null) {
      have = old.get(key);
    }
    // A remembered number is reused only while taken still names this key as its owner. Example:
    // old c: 4 where ids.yml gave 4 to a, so with 0, 1 and 4 taken, c gets 2.
    if (have == null || !key.equals(taken.get(have))) {
      // A number owned by another key is not given out.
      while (taken.containsKey(lowest)) {
        lowest++;
      }
      have = lowest;
      // This is reached only once every number below the capacity is in taken.
      if (have >= capacity) { // the pack has no more characters: reuse one only an old pack may still show
        have = kept();
      }
      // kept() may return the capacity itself when nothing is free, and that value is still
      // recorded.
      taken.put(have, key);
    }
    hud.put(key, have);
    // Marked hard so that kept() never gives it to another key later in this run.
    hard.add(have);
    return have;
  }

  /** The lowest number below the capacity that is not hard, taken away from the "old" lines; the capacity itself if there is none. */
  private int kept() {
    // Every number below the capacity is in taken by now, so a number that is not hard can only be
    // one that an old line alone keeps.
    for (var n = 0; n < capacity; n++) {
      if (!hard.contains(n)) {
        var free = n;
        // Its new owner replaces the old one in taken when of() stores the result.
        old.values().removeIf(x -> x == free); // gone from the saved file too
        // Static, so the warning is logged once for all instances.
        if (!toldFull) {
          toldFull = true;
          log.accept("HyperHud's HUD characters are all used up by HUDs that are gone, because nobody can know which pack players have (wait-for-pack: false). The oldest are given away again; a player who still has a very old pack may see a wrong picture until they join again. With nobody online, removing the 'old ...' lines from ids.yml frees them all.");
        }
        return free;
      }
    }
    return capacity; // everything hard: more images than the pack has characters.
  }

  /**
   * A read-only view; later of() calls show through it.
   */
  public Map<String, Integer> hud() {
    return Collections.unmodifiableMap(hud);
  }

  public int texts() {
    return nextText;
  }

  public void save() throws IOException {
    if (unreadable) {
      return; // never write a guessed file over characters it could not read; the log already told the operator.
    }
    var out = new StringBuilder(HEADER);
    if (forGood) {
      out.append(FLAG).append(" kept-for-good: 1").append('\n');
    }
    hud.forEach((key, n) -> out.append(HUD).append(' ').append(key).append(": ").append(n).append('\n'));
    // An old number that is also the key's current one is not repeated.
    new TreeMap<>(old).forEach((key, n) -> {
      if (!n.equals(hud.get(key))) {
        out.append(OLD).append(' ').append(key).append(": ").append(n).append('\n');
      }
    });
    text.forEach((key, n) -> out.append(TEXT).append(' ').append(key).append(": ").append(n).append('\n'));
    if (out.toString().equals(content)) {
      return; // identical to what is on disk
    }
    // Through a temporary file, so a half-written ids.yml never replaces the old one.
    var temp = file.resolveSibling(file.getFileName() + ".tmp");
    // toAbsolutePath gives a bare file name a parent directory to create.
    Files.createDirectories(file.toAbsolutePath().getParent());
    Files.writeString(temp, out, StandardCharsets.UTF_8);
    try {
      Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); // where an atomic move is not supported
    }
    // A later save with the same output skips the write.
    content = out.toString();
  }
}
