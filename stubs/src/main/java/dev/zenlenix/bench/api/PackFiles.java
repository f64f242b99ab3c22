/*
 * Stand-in for HyperBench's PackFiles: the files a registration adds to the pack being built,
 * by their path inside the pack.
 */
package dev.zenlenix.bench.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PackFiles {

    final Map<String, byte[]> all = new LinkedHashMap<>();

    public void addAll(Map<String, byte[]> files) {
        all.putAll(files);
    }
}
