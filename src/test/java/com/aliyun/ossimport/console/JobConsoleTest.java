package com.aliyun.ossimport.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.ImportJobRun;
import com.aliyun.ossimport.SshHost;
import com.aliyun.ossimport.common.PathHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobConsoleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void submitQueuesAJobOnceAndCleanRemovesItFromMasterAndWorker() throws Exception {
        File work = tmp.newFolder("work");
        String consoleDir = SshHost.conf(work, SshHost.settings()).getParent();
        File cfg = tmp.newFile("job.cfg");
        Files.write(cfg.toPath(), ("jobName=c\nsrcType=local\nsrcPrefix=/nowhere/\ndestDomain=http://localhost\n"
                + "destAccessKey=k\ndestSecretKey=s\ndestBucket=b\n").getBytes(StandardCharsets.UTF_8));
        PathHelper paths = new PathHelper(work.getPath());
        File queued = new File(paths.getJobQueuePath(), "job.cfg");

        assertTrue(console("submit", consoleDir, cfg.getPath()).contains("command execute succceed!"));
        assertArrayEquals(Files.readAllBytes(cfg.toPath()), Files.readAllBytes(queued.toPath()));
        new File(paths.getPendingTasksDir("c")).mkdirs();
        new File(paths.getWorkerTasksDir("c")).mkdirs();
        assertTrue(console("submit", consoleDir, cfg.getPath()).contains("command execute failed!"));

        assertTrue(console("clean", consoleDir, "c").contains("command execute succceed!"));
        assertFalse(queued.exists());
        assertFalse(new File(paths.getWorkerJobDir("c")).exists());
        assertFalse(new File(paths.getJobDir("c")).exists());
        assertEquals(1, new File(paths.getTrashDir()).list().length);
    }

    private static String console(String... args) throws Exception {
        return ImportJobRun.output(() -> JobConsole.main(args));
    }
}
