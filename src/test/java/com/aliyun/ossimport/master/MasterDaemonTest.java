package com.aliyun.ossimport.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.SshHost;
import com.aliyun.ossimport.common.PathHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MasterDaemonTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aQueuedJobIsScannedIntoPendingTasksAndLeavesTheQueue() throws Exception {
        File src = tmp.newFolder("src");
        Files.write(new File(src, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        File work = tmp.newFolder("work");
        File conf = SshHost.conf(work, "");
        PathHelper paths = new PathHelper(work.getPath());
        File queued = new File(paths.getJobQueuePath(), "job.cfg");
        queued.getParentFile().mkdirs();
        Files.write(queued.toPath(), ("jobName=m\nsrcType=local\nsrcPrefix=" + src + "/\ndestDomain=http://localhost\n"
                + "destAccessKey=k\ndestSecretKey=s\ndestBucket=b\n").getBytes(StandardCharsets.UTF_8));

        Thread master = new Thread(() -> {
            try {
                MasterDaemon.main(new String[] {"-c", conf.getPath()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        master.setDaemon(true);
        master.start();
        for (int i = 0; i < 300 && queued.exists(); i++) {
            Thread.sleep(100);
        }

        assertFalse(queued.exists());
        File[] pending = new File(paths.getPendingTasksDir("m")).listFiles();
        assertEquals(1, pending.length);
        assertTrue(new File(pending[0], "TASK").length() > 0);
    }
}
