/*
 * Stand-in for HyperBench's PackBuiltEvent, fired after each build with the pack's SHA-1 and
 * whether it differs from the build before.
 */
package dev.zenlenix.bench.api;

import org.bukkit.event.Event;

public final class PackBuiltEvent extends Event {

    private final String sha1;
    private final boolean changed;

    public PackBuiltEvent(String sha1, boolean changed) {
        this.sha1 = sha1;
        this.changed = changed;
    }

    public String getSha1() {
        return sha1;
    }

    public boolean isChanged() {
        return changed;
    }
}
