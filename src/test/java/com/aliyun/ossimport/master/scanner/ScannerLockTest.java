package com.aliyun.ossimport.master.scanner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScannerLockTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** As its main: a held lock (in a folder made for it) refuses newer instances until released. */
    @Test
    public void aHeldLockRefusesOthersUntilReleased() throws Exception {
        // The "job" folder does not exist yet, so the lock has to create it.
        String path = new File(tmp.getRoot(), "job/1.lock").getPath();
        ScannerLock first = new ScannerLock(path);
        assertTrue(first.tryLock());
        ScannerLock second = new ScannerLock(path);
        assertFalse(second.tryLock());
        // Releasing a lock that was never taken still returns true.
        assertTrue(second.release());
        assertTrue(first.release());
        // Once the first lock is released, the other instance can take it.
        assertTrue(second.tryLock());
        second.release();
    }
}
