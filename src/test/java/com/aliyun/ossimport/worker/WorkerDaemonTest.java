package com.aliyun.ossimport.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.aliyun.ossimport.ImportJobRun;
import com.aliyun.ossimport.SshHost;
import com.aliyun.ossimport.common.PathHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkerDaemonTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsTheTasksDispatchedToItsJobsDir() throws Exception {
        File root = tmp.newFolder("oss");
        new File(root, "bucket").mkdirs();
        System.setProperty("oss.stub.root", root.getPath());
        File src = tmp.newFolder("src");
        new File(src, "a/b").mkdirs();
        Files.write(new File(src, "a/b/中文.txt").toPath(), "数据".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(src, "top.txt").toPath(), "top".getBytes(StandardCharsets.UTF_8));
        File work = tmp.newFolder("work");
        File conf = SshHost.conf(work, "");
        String job = ImportJobRun.scan(work, "jobName=w\nsrcType=local\nsrcPrefix=" + src + "/\n"
                + "destDomain=http://localhost\ndestAccessKey=k\ndestSecretKey=s\ndestBucket=bucket\ntaskObjectCountLimit=1\n");
        File[] tasks = new File(new PathHelper(work.getPath()).getWorkerTasksDir(job)).listFiles();
        assertEquals(2, tasks.length);

        Thread worker = new Thread(() -> WorkerDaemon.main(new String[] {"-c", conf.getPath()}));
        worker.setDaemon(true);
        worker.start();
        for (File task : tasks) {
            assertEquals("Completed", ImportJobRun.statusWhenDone(task));
        }
        for (String key : new String[] {"a/b/中文.txt", "top.txt"}) {
            assertArrayEquals(Files.readAllBytes(new File(src, key).toPath()), Files.readAllBytes(new File(root, "bucket/" + key).toPath()));
        }
    }
}
