/*
 * Shared helpers for the source tests. made builds the fixed set of five files, keyed by relative
 * path in insertion order. write lays them out under a folder, assertArrived compares each against
 * a destination folder, and states reduces a run's status map to its set of states.
 */
package com.aliyun.ossimport.master.scanner;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** The files each source test puts in its source: nested keys, an empty one, a non-ASCII name, 3 MiB. */
class SourceFiles {
    static Map<String, byte[]> made() {
        // 3 MiB + 1 byte; seed 2 gives the same bytes on every call.
        byte[] big = new byte[3 * 1024 * 1024 + 1];
        new Random(2).nextBytes(big);
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("top.txt", "top".getBytes(StandardCharsets.UTF_8));
        files.put("a/b/deep.txt", "deep".getBytes(StandardCharsets.UTF_8));
        files.put("a/empty", new byte[0]);
        files.put("c/中文.txt", "数据".getBytes(StandardCharsets.UTF_8));
        files.put("c/big.bin", big);
        return files;
    }

    static void write(File dir, Map<String, byte[]> files) throws Exception {
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            File f = new File(dir, e.getKey());
            // Nested keys such as a/b/deep.txt need their folders first.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), e.getValue());
        }
    }

    static void assertArrived(File dir, Map<String, byte[]> files) throws Exception {
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            // The key is the message, naming the file that differs; a file that never arrived
            // makes readAllBytes throw.
            assertArrayEquals(e.getKey(), e.getValue(), Files.readAllBytes(new File(dir, e.getKey()).toPath()));
        }
    }

    static Set<String> states(Map<File, String> status) {
        Collection<String> values = status.values();
        // Equal states collapse, e.g. three tasks all Completed give the set {Completed}; an empty
        // map gives an empty set.
        return new HashSet<String>(values);
    }
}
