/*
 * Runs WorkerDaemon on a thread of the test JVM over tasks that ImportJobRun.scan has already
 * written into the worker's jobs dir, then checks each task's status and the uploaded bytes. The
 * second test drives UpdateConfigTask directly on an appended sys.properties and checks that the
 * thread pool and the BandwidthLimiter take the new values. Objects land as files under the folder
 * named by oss.stub.root.
 */
package com.aliyun.ossimport.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.ImportJobRun;
import com.aliyun.ossimport.SshHost;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.worker.flowcontroller.BandwidthLimiter;
import com.aliyun.ossimport.worker.flowcontroller.FlowControllerInputStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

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

        // A daemon thread, so a worker that keeps running does not keep the test JVM alive.
        Thread worker = new Thread(() -> WorkerDaemon.main(new String[] {"-c", conf.getPath()}));
        worker.setDaemon(true);
        worker.start();
        for (File task : tasks) {
            // Every dispatched task dir must end with status Completed before the objects are
            // compared.
            assertEquals("Completed", ImportJobRun.statusWhenDone(task));
        }
        for (String key : new String[] {"a/b/中文.txt", "top.txt"}) {
            // Each key keeps the subfolder path and non-ASCII name of its source file.
            assertArrayEquals(Files.readAllBytes(new File(src, key).toPath()), Files.readAllBytes(new File(root, "bucket/" + key).toPath()));
        }
    }

    /** An edit of a running worker's conf: more threads than the pool has, and a rate where there was none. */
    @Test(timeout = 30000)
    public void aConfReloadGrowsThePoolAndLimitsTheRate() throws Exception {
        File conf = SshHost.conf(tmp.newFolder("w"), "");
        SysConfig config = new SysConfig();
        config.load(conf.getPath());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
        BandwidthLimiter limiter = new BandwidthLimiter(0);
        File sys = new File(conf, "sys.properties");
        // Appended to the conf loaded above: four threads where the pool has two, and a limit of
        // 10240 KB/s.
        Files.write(sys.toPath(), "workerTaskThreadNum=4\nworkerMaxThroughput(KB/s)=10240\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The two-second bump makes the file look changed since it was loaded.
        sys.setLastModified(sys.lastModified() + 2000);
        Thread reload = new UpdateConfigTask(config, pool, limiter);
        reload.setDaemon(true);
        reload.start();
        try {
            // Once the reload thread sleeps (TIMED_WAITING), the edit is taken to have been
            // applied; the loop also ends if the thread dies.
            while (reload.isAlive() && reload.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
            assertEquals(4, pool.getMaximumPoolSize());
            assertEquals(4, pool.getCorePoolSize());
            long start = System.nanoTime();
            // Two 1 MiB requests at 10240 KB/s should take about 0.1 s each, so the pair must take
            // longer than 50 ms.
            limiter.limitNextBytes(1024 * 1024);
            limiter.limitNextBytes(1024 * 1024);
            assertTrue(System.nanoTime() - start > 50000000L); // a MiB takes 0.1 s at 10240 KB/s
        } finally {
            // init is static, so the shared limiter is reset to a zero-rate one and later tests in
            // this JVM do not inherit the 10240 KB/s limit.
            FlowControllerInputStream.init(new BandwidthLimiter(0));
            pool.shutdown();
        }
    }
}
