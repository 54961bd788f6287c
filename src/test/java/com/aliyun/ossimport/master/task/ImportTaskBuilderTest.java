/*
 * Checks that an ImportTaskBuilder, set up from a job file in a temporary folder, reports a task
 * as full once any one of three limits is reached: two objects, 100 bytes in total, or a relative
 * path of ten characters.
 */
package com.aliyun.ossimport.master.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.config.JobConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportTaskBuilderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aTaskIsFullAtTheCountSizeOrPathLengthLimit() throws Exception {
        ImportTaskBuilder byCount = builder();
        byCount.add("src/a", 1);
        assertFalse(byCount.isEnough());
        byCount.add("src/b", 1);
        // The second object reaches taskObjectCountLimit=2, so the count alone makes the task
        // full.
        assertTrue(byCount.isEnough());

        ImportTaskBuilder bySize = builder();
        bySize.add("src/big", 100);
        assertTrue(bySize.isEnough());
        // One 100-byte object meets taskObjectSizeLimit=100 by itself, and the built task's total
        // size is that object's size.
        assertEquals(100, bySize.build().getTotalSize());

        ImportTaskBuilder byPath = builder();
        byPath.add("src/0123456789", 1);
        assertTrue(byPath.isEnough());
        // The stored path drops the srcPrefix "src/", which leaves exactly ten characters, equal
        // to taskPathLengthLimit=10.
        assertEquals("0123456789", byPath.build().getRelativePath(0));
    }

    private ImportTaskBuilder builder() throws Exception {
        File job = tmp.newFile();
        // The limits are set small so that one or two adds reach each of them.
        Files.write(job.toPath(), ("jobName=j\nsrcType=local\nsrcPrefix=src/\ndestAccessKey=k\ndestSecretKey=s\n"
                + "destDomain=http://localhost\ndestBucket=b\ntaskObjectCountLimit=2\ntaskObjectSizeLimit=100\n"
                + "taskPathLengthLimit=10\n").getBytes(StandardCharsets.UTF_8));
        JobConfig config = new JobConfig();
        config.load(job.getPath());
        return new ImportTaskBuilder(config);
    }
}
