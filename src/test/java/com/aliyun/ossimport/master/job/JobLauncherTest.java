/*
 * Tests that JobLauncher scans a source into pending task folders, and that a failed JobConfig
 * store keeps key values out of its log. Each launch test writes a job file, loads it into a
 * JobConfig and points a PathHelper at a fresh work folder. It then calls launch with a callback
 * that counts down a latch and waits up to 60 seconds. Finally it reads every task folder's TASK
 * file through ImportJobRun.task and checks the relative paths. The cloud test sets the
 * oss.stub.root property so that bucket srcb is the folder root/srcb, and saves a checkpoint
 * before launching.
 */
package com.aliyun.ossimport.master.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.ImportJobRun;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.codec.MD5;
import com.aliyun.ossimport.master.scanner.CheckpointHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void localScanWritesPendingTasksWithRelativePathsAndSizes() throws Exception {
        File src = tmp.newFolder("src");
        // The sizes 5, 1234 and 0 give the expected total of 1239; the zero-byte file checks that
        // an empty file still becomes a task entry.
        write(new File(src, "a.txt"), 5);
        write(new File(src, "sub/deep/b.bin"), 1234);
        write(new File(src, "sub/empty"), 0);
        File job = tmp.newFile("job.cfg");
        // srcPrefix is the source folder's absolute path plus a slash; the expected relative
        // paths, such as sub/deep/b.bin, are what remains of each file path after it.
        Files.write(job.toPath(), ("jobName=scan\nsrcType=local\nsrcPrefix=" + src.getAbsolutePath() + "/\n"
                + "destAccessKey=k\ndestSecretKey=s\ndestDomain=http://127.0.0.1\ndestBucket=b\n")
                .getBytes(StandardCharsets.UTF_8));
        JobConfig config = new JobConfig();
        config.load(job.getAbsolutePath());
        PathHelper helper = new PathHelper(tmp.newFolder("work").getAbsolutePath());

        CountDownLatch done = new CountDownLatch(1);
        // The callback is the only signal the test waits on; if it never runs, await returns false
        // after 60 seconds and the assertion fails.
        new JobLauncher().launch(config, helper, done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));

        Map<String, Long> found = new HashMap<String, Long>();
        long total = 0;
        for (File task : new File(helper.getPendingTasksDir("scan")).listFiles()) {
            Protocol.TaskConfig tc = ImportJobRun.task(new File(task, "TASK"));
            assertEquals(Protocol.TaskConfig.TaskType.LOCAL, tc.getTaskType());
            assertEquals("b", tc.getTargetOssConfig().getBucket());
            for (String path : tc.getRelativePathList()) {
                // Each size is read from the source file on disk rather than from the task, so the
                // map checks that each listed path names the intended file; the task's own sizes
                // are checked only through the sum.
                found.put(path, new File(src, path).length());
            }
            total += tc.getTotalSize();
        }
        Map<String, Long> expected = new HashMap<String, Long>();
        expected.put("a.txt", 5L);
        expected.put("sub/deep/b.bin", 1234L);
        expected.put("sub/empty", 0L);
        assertEquals(expected, found);
        // 5 + 1234 + 0 = 1239, summed over all tasks, however the scan split the three files among
        // them.
        assertEquals(1239L, total);
    }

    @Test
    public void cloudScanResumesFromItsSavedCheckpoint() throws Exception {
        File root = tmp.newFolder("oss");
        write(new File(root, "srcb/a.txt"), 1);
        write(new File(root, "srcb/b.txt"), 2);
        write(new File(root, "srcb/c/d.txt"), 3);
        // The three files under root/srcb are the contents of bucket srcb that the oss source
        // lists.
        System.setProperty("oss.stub.root", root.getPath());
        File job = tmp.newFile("oss.cfg");
        Files.write(job.toPath(), ("jobName=resume\nsrcType=oss\nsrcDomain=http://localhost\nsrcAccessKey=k\n"
                + "srcSecretKey=s\nsrcBucket=srcb\ndestAccessKey=k\ndestSecretKey=s\ndestDomain=http://localhost\n"
                + "destBucket=b\n").getBytes(StandardCharsets.UTF_8));
        JobConfig config = new JobConfig();
        config.load(job.getAbsolutePath());
        PathHelper helper = new PathHelper(tmp.newFolder("work2").getAbsolutePath());
        // What a scan stopped after its first page leaves behind.
        CheckpointHelper checkpoint = new CheckpointHelper();
        // A marker of a.txt means the scan goes on after a.txt, as a scan that stopped after its
        // first page would.
        checkpoint.setMarker("a.txt");
        // The checkpoint is saved under the path PathHelper gives for job resume, index 0 and this
        // digest, where the launcher then finds it.
        checkpoint.setCheckpointPath(helper.getCheckpointPath("resume", 0, MD5.digest("")));
        checkpoint.saveCheckpoint();

        CountDownLatch done = new CountDownLatch(1);
        new JobLauncher().launch(config, helper, done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));

        Set<String> found = new HashSet<String>();
        for (File task : new File(helper.getPendingTasksDir("resume")).listFiles()) {
            found.addAll(ImportJobRun.task(new File(task, "TASK")).getRelativePathList());
        }
        // a.txt must be absent, which shows the saved marker was read; b.txt and c/d.txt must both
        // still be listed.
        assertEquals(new HashSet<String>(Arrays.asList("b.txt", "c/d.txt")), found);
    }

    /** A job config that cannot be stored is logged by its path, without the keys it holds. */
    @Test
    public void aFailedStoreOfTheJobConfigLogsNoKeys() throws Exception {
        File job = tmp.newFile("keys.cfg");
        // "destSecret" is also the start of the property name destSecretKey, so the check below
        // fails if the log prints that name as well as the value.
        Files.write(job.toPath(), ("jobName=k\nsrcType=local\nsrcPrefix=/x/\ndestAccessKey=k\ndestSecretKey=destSecret\n"
                + "destDomain=http://127.0.0.1\ndestBucket=b\n").getBytes(StandardCharsets.UTF_8));
        JobConfig config = new JobConfig();
        config.load(job.getPath());
        // The test expects this store call to fail; output captures what is printed while it runs.
        String out = ImportJobRun.output(() -> config.store(tmp.getRoot().getPath()));
        // The captured text is the assertion message, so a failure shows exactly what was logged.
        assertTrue(out, out.contains("Store JobConfig failed") && !out.contains("destSecret"));
    }

    /**
     * Creates any missing parent folders, then writes size zero bytes; a size of 0 makes an empty
     * file.
     */
    private static void write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
    }
}
