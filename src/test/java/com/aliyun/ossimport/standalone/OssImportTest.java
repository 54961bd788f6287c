/*
 * A single service process is started once for the class over a source folder of five files: a
 * plain text file, an HTML page, an empty file, a non-ASCII name and one file of 3 MiB plus 5
 * bytes. Each test then starts short-lived command processes (submit, stat, retry, clean) against
 * the same sys.properties and checks their console output. The tests build on each other: b
 * submits local_job, c and e expect it still to be listed, and e kills the service. f therefore
 * runs UpdateConfigTask inside this JVM.
 */
package com.aliyun.ossimport.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.oss.OSSClient;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.worker.flowcontroller.BandwidthLimiter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Runs OssImport as a user does, in its own JVM: the service with start, and each command beside
 * it. The steps share one service and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OssImportTest {
    /**
     * Static and created by hand because the folder has to outlive single tests; stopService
     * deletes it.
     */
    static TemporaryFolder tmp = new TemporaryFolder();
    static File root;
    static File conf;
    static File src;
    /**
     * The long-running start process; its stdout and stderr go together into service.log in the
     * temp root.
     */
    static Process service;

    @BeforeClass
    public static void startService() throws Exception {
        tmp.create();
        root = tmp.newFolder("oss");
        new File(root, "bucket").mkdirs();
        src = tmp.newFolder("src");
        write("top.txt", "hello".getBytes(StandardCharsets.UTF_8));
        write("a/b/page.html", "<html></html>".getBytes(StandardCharsets.UTF_8));
        write("a/empty", new byte[0]);
        write("a/中文.txt", "数据".getBytes(StandardCharsets.UTF_8));
        // The content comes from a Random seeded with 1, so it is the same on every run.
        byte[] big = new byte[3 * 1024 * 1024 + 5];
        new Random(1).nextBytes(big);
        write("a/big.bin", big);
        conf = tmp.newFile("sys.properties");
        Files.write(conf.toPath(), ("workingDir=" + tmp.newFolder("work") + "\nworkerTaskThreadNum=2\n"
                + "workerMaxThroughput(KB/s)=0\n").getBytes(StandardCharsets.UTF_8));
        // The service runs in the temp root, the same directory run() uses for each command, and
        // java() gives it -Doss.stub.root so that it writes objects under root.
        service = new ProcessBuilder(java("-c", conf.getPath(), "start")).directory(tmp.getRoot())
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "service.log")).start();
    }

    @AfterClass
    public static void stopService() throws Exception {
        // e_ has already killed the process by this point; destroyForcibly then has no effect and
        // waitFor returns at once.
        service.destroyForcibly().waitFor();
        tmp.delete();
    }

    @Test
    public void a_noArgsOrUnknownCommandPrintHelp() throws Exception {
        // With no arguments at all, the help text is printed.
        assertTrue(run().contains("start service:"));
        String out = run("-c", conf.getPath(), "unknown");
        assertTrue(out.contains("unknown command:unknown") && out.contains("stat job:"));
    }

    @Test
    public void b_submitImportsTheFolderAndStatShowsSucceed() throws Exception {
        // job() writes a job file whose srcPrefix is the src folder, so all five files go into
        // bucket.
        assertTrue(run("-c", conf.getPath(), "submit", job("local_job", "bucket")).contains("success!"));
        String stat = waitForState("local_job", "Succeed");
        // The block for local_job must show that exactly one task succeeded and none failed.
        assertTrue(stat, stat.contains("SucceedTasks:1") && stat.contains("FailedTasks:0"));
        assertTrue(run("-c", conf.getPath(), "stat", "detail").contains("RunningTasks Progress:"));
        // The client in this JVM reads the same root folder the service wrote to, so each object
        // can be compared byte for byte with its source file.
        System.setProperty("oss.stub.root", root.getPath());
        OSSClient client = new OSSClient("", "", "");
        for (String key : Arrays.asList("top.txt", "a/b/page.html", "a/empty", "a/中文.txt", "a/big.bin")) {
            byte[] got = IOUtils.toByteArray(client.getObject("bucket", key).getObjectContent());
            assertArrayEquals(key, Files.readAllBytes(new File(src, key).toPath()), got);
        }
        // The content type follows the .html extension of the key.
        assertEquals("text/html", client.getObjectMetadata("bucket", "a/b/page.html").getContentType());
    }

    @Test
    public void c_submitOfAQueuedJobOrABadJobFileIsRefused() throws Exception {
        // local_job is still listed from b_, so a second submit under the same name is refused.
        assertTrue(run("-c", conf.getPath(), "submit", job("local_job", "bucket")).contains("please clean it first"));
        File bad = tmp.newFile("bad.cfg");
        Files.write(bad.toPath(), "jobName=bad\nsrcType=local\n".getBytes(StandardCharsets.UTF_8));
        // A job file without the destination keys is rejected with this message, and the next line
        // shows it never reaches stat.
        assertTrue(run("-c", conf.getPath(), "submit", bad.getPath()).contains("destAccessKey dose not exist"));
        assertFalse(run("-c", conf.getPath(), "stat").contains("JobName:bad"));
    }

    @Test
    public void d_retryMovesTheFailedTaskBackAndTheServiceImportsIt() throws Exception {
        // Bucket "later" has no folder under root yet, so the upload fails and the task ends
        // Failed.
        run("-c", conf.getPath(), "submit", job("retry_job", "later"));
        assertTrue(waitForState("retry_job", "Failed").contains("FailedTasks:1"));
        // Creating the bucket folder before the retry lets the moved-back task succeed.
        new File(root, "later").mkdirs();
        run("-c", conf.getPath(), "retry", "retry_job");
        assertTrue(waitForState("retry_job", "Succeed").contains("SucceedTasks:1"));
        assertTrue(new File(root, "later/a/big.bin").exists());
    }

    @Test
    public void e_cleanRefusesWhileRunningThenRemovesTheJob() throws Exception {
        // While the service process is alive, clean answers "already running"; once the process is
        // killed, the same command goes through.
        assertTrue(run("-c", conf.getPath(), "clean", "local_job").contains("already running"));
        service.destroyForcibly().waitFor();
        run("-c", conf.getPath(), "clean", "local_job");
        assertFalse(run("-c", conf.getPath(), "stat").contains("JobName:local_job"));
        // After clean the name is free again, unlike in c_.
        assertTrue(run("-c", conf.getPath(), "submit", job("local_job", "bucket")).contains("success!"));
    }

    /** An edit of the conf that raises workerTaskThreadNum while the service runs grows the worker's pool. */
    @Test
    public void f_aReloadThatRaisesTheThreadCountGrowsThePool() throws Exception {
        // No service is involved: UpdateConfigTask runs in this JVM against a fresh conf file.
        File edited = new File(tmp.newFolder("conf2"), "sys.properties");
        String text = "workingDir=" + root + "\nworkerUserName=\nworkerTaskThreadNum=2\nworkerMaxThroughput(KB/s)=0\n";
        Files.write(edited.toPath(), text.getBytes(StandardCharsets.UTF_8));
        SysConfig config = new SysConfig();
        config.loadLocalConfig(edited.getPath());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(config.getWorkerTaskThreadNum());
        // The replace turns workerTaskThreadNum=2 into 5.
        Files.write(edited.toPath(), text.replace("=2", "=5").getBytes(StandardCharsets.UTF_8));
        // Moving the modification time two seconds ahead makes the file's time differ from the one
        // seen at load, even when both writes fall within the same timestamp tick.
        edited.setLastModified(edited.lastModified() + 2000);
        Thread update = new UpdateConfigTask(config, pool, new BandwidthLimiter(0));
        update.setDaemon(true);
        update.start();
        // Polls up to 100 times at 100 ms, about ten seconds, for the reload to resize the pool.
        for (int i = 0; i < 100 && pool.getCorePoolSize() != 5; i++) {
            Thread.sleep(100);
        }
        assertEquals(5, pool.getCorePoolSize());
        // A fixed pool starts with core and maximum equal, so both have to reach 5.
        assertEquals(5, pool.getMaximumPoolSize());
        pool.shutdown();
    }

    private static String waitForState(String jobName, String state) throws Exception {
        // Polls for up to 180 seconds, running stat every two seconds.
        long end = System.currentTimeMillis() + 180000;
        String stat = "";
        while (System.currentTimeMillis() < end) {
            stat = run("-c", conf.getPath(), "stat");
            int at = stat.indexOf("JobName:" + jobName);
            // Jobs in stat are separated by "-----". The text from this job's name up to the next
            // separator is its block, so a state that belongs to another job does not match.
            if (at >= 0 && stat.substring(at).split("-----")[0].contains("JobState:" + state)) {
                return stat.substring(at).split("-----")[0];
            }
            Thread.sleep(2000);
        }
        // The last stat output goes into the failure message.
        throw new AssertionError("job " + jobName + " never reached " + state + ":\n" + stat);
    }

    private static String job(String name, String bucket) throws Exception {
        File f = new File(tmp.getRoot(), name + ".cfg");
        // The trailing slash on srcPrefix makes keys relative to src; for example src/a/empty
        // becomes key a/empty, as b_ reads it back.
        Files.write(f.toPath(), ("jobName=" + name + "\nsrcType=local\nsrcPrefix=" + src + "/\ndestDomain=http://localhost\n"
                + "destAccessKey=k\ndestSecretKey=s\ndestBucket=" + bucket + "\n").getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private static List<String> java(String... args) {
        // The child JVM uses the same java binary and class path as the tests, with oss.stub.root
        // set to root.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Doss.stub.root=" + root, "-cp", System.getProperty("java.class.path"), OssImport.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    private static String run(String... args) throws Exception {
        // The output is read to the end before waitFor, so a child that fills the pipe cannot
        // block. The child must then exit within 60 seconds.
        Process p = new ProcessBuilder(java(args)).directory(tmp.getRoot()).redirectErrorStream(true).start();
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    private static void write(String path, byte[] data) throws Exception {
        File f = new File(src, path);
        // Creates parent folders for nested paths such as a/b/page.html.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }
}
