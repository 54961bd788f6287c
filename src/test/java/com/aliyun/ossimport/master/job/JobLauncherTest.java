package com.aliyun.ossimport.master.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.config.JobConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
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
        write(new File(src, "a.txt"), 5);
        write(new File(src, "sub/deep/b.bin"), 1234);
        write(new File(src, "sub/empty"), 0);
        File job = tmp.newFile("job.cfg");
        Files.write(job.toPath(), ("jobName=scan\nsrcType=local\nsrcPrefix=" + src.getAbsolutePath() + "/\n"
                + "destAccessKey=k\ndestSecretKey=s\ndestDomain=http://127.0.0.1\ndestBucket=b\n")
                .getBytes(StandardCharsets.UTF_8));
        JobConfig config = new JobConfig();
        config.load(job.getAbsolutePath());
        PathHelper helper = new PathHelper(tmp.newFolder("work").getAbsolutePath());

        CountDownLatch done = new CountDownLatch(1);
        new JobLauncher().launch(config, helper, done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));

        Map<String, Long> found = new HashMap<String, Long>();
        long total = 0;
        for (File task : new File(helper.getPendingTasksDir("scan")).listFiles()) {
            try (InputStream in = new FileInputStream(new File(task, "TASK"))) {
                Protocol.TaskConfig tc = Protocol.TaskConfig.parseFrom(in);
                assertEquals(Protocol.TaskConfig.TaskType.LOCAL, tc.getTaskType());
                assertEquals("b", tc.getTargetOssConfig().getBucket());
                for (String path : tc.getRelativePathList()) {
                    found.put(path, new File(src, path).length());
                }
                total += tc.getTotalSize();
            }
        }
        Map<String, Long> expected = new HashMap<String, Long>();
        expected.put("a.txt", 5L);
        expected.put("sub/deep/b.bin", 1234L);
        expected.put("sub/empty", 0L);
        assertEquals(expected, found);
        assertEquals(1239L, total);
    }

    private static void write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
    }
}
