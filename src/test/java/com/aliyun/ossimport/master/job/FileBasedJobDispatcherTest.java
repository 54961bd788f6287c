package com.aliyun.ossimport.master.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.SshHost;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.util.LocalNode;
import com.aliyun.ossimport.util.Node;
import com.aliyun.ossimport.util.NodeUtil;
import com.aliyun.ossimport.util.RemoteNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileBasedJobDispatcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dispatchesAndPullsThroughRemoteNodeOverSsh() throws Exception {
        File work = tmp.newFolder("work");
        SysConfig config = new SysConfig();
        config.load(SshHost.conf(work, SshHost.settings()).getPath());
        dispatchPullAndCount(config, work, "127.0.0.1");
    }

    @Test
    public void dispatchesAndPullsThroughLocalNode() throws Exception {
        File work = tmp.newFolder("work");
        File conf = tmp.newFile("sys.properties");
        Files.write(conf.toPath(), ("workingDir=" + work + "\nworkerTaskThreadNum=1\nworkerMaxThroughput(KB/s)=0\n")
                .getBytes(StandardCharsets.UTF_8));
        SysConfig config = new SysConfig();
        config.loadLocalConfig(conf.getPath());
        dispatchPullAndCount(config, work, "localhost");
    }

    /** The shipped standalone conf, edited while the service runs, is read again by the worker's and the tracker's reloads. */
    @Test
    public void theShippedStandaloneConfReloadsAfterAnEdit() throws Exception {
        File conf = new File(tmp.getRoot(), "sys.properties");
        String text = new String(Files.readAllBytes(new File("conf/sys.properties").toPath()), StandardCharsets.UTF_8);
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));
        SysConfig config = new SysConfig();
        config.loadLocalConfig(conf.getPath());
        Files.write(conf.toPath(), text.replace("workerRecordMd5=false", "workerRecordMd5=true").getBytes(StandardCharsets.UTF_8));
        conf.setLastModified(conf.lastModified() + 2000);
        assertTrue(config.tryReloadWorkSysConfig());
        assertTrue(config.tryReloadTrackerSysConfig());
        assertTrue(config.isWorkerRecordMd5());
    }

    @Test
    public void aTaskWithoutDescriptionStaysPending() throws Exception {
        PathHelper paths = new PathHelper(tmp.newFolder("work").getPath());
        new File(paths.getPendingTaskDir("job", "missing")).mkdirs();
        write(new File(paths.getPendingTaskDir("job", "empty"), "TASK"), "");
        for (String id : new String[] {"missing", "empty"}) {
            assertFalse(dispatch(paths, id, new LocalNode()));
            assertTrue(new File(paths.getPendingTaskDir("job", id)).isDirectory());
            assertFalse(new File(paths.getWorkerTaskDir("job", id)).exists());
        }
    }

    @Test
    public void aDispatchWithAWrongSshPasswordLeavesTheTaskPending() throws Exception {
        PathHelper paths = new PathHelper(tmp.newFolder("work").getPath());
        write(new File(paths.getPendingTaskDir("job", "t"), "TASK"), "task");
        Node node = new RemoteNode("127.0.0.1", SshHost.port(), System.getProperty("user.name"), "wrong", "");

        assertFalse(dispatch(paths, "t", node));
        assertTrue(new File(paths.getPendingTaskDir("job", "t"), "TASK").exists());
        assertFalse(new File(paths.getWorkerTaskDir("job", "t")).exists());
    }

    /** A copy that fails partway leaves no file in place of the pulled STATUS or retask file. */
    @Test
    public void aPullWhoseCopyFailsKeepsNoPartialFile() throws Exception {
        File src = tmp.newFile("STATUS");
        write(src, "Completed");
        Node failing = new LocalNode() {
            @Override
            public boolean getFile(String path, String destFilePath) {
                super.getFile(path, destFilePath);
                return false;
            }
        };
        File dest = new File(tmp.getRoot(), "pulled");
        assertFalse(NodeUtil.pullFile(src.getPath(), dest + ".tmp", dest.getPath(), failing));
        assertFalse(NodeUtil.pullReTaskFile(src.getPath(), dest + ".tmp", dest.getPath(), failing));
        assertFalse(dest.exists());
    }

    /** A reload to more dispatcher threads and no workers keeps the dispatcher up and the task pending. */
    @Test
    public void aReloadToMoreThreadsAndNoWorkersLeavesTheTaskPending() throws Exception {
        File work = tmp.newFolder("work");
        File conf = SshHost.conf(work, SshHost.settings());
        SysConfig config = new SysConfig();
        config.load(conf.getPath());
        File sys = new File(conf, "sys.properties");
        write(sys, new String(Files.readAllBytes(sys.toPath()), StandardCharsets.UTF_8) + "dispatcherThreadNum=4\n");
        write(new File(conf, "workers"), "");
        sys.setLastModified(sys.lastModified() + 2000);
        new File(conf, "workers").setLastModified(sys.lastModified());
        FileBasedJobDispatcher dispatcher = new FileBasedJobDispatcher(config);
        assertTrue(dispatcher.start());
        Thread.sleep(1000); // the first pass found no job and idles 10 s
        PathHelper paths = new PathHelper(work.getPath());
        write(new File(paths.getPendingTaskDir("job", "t"), "TASK"), "task");
        Thread.sleep(12000);
        assertTrue(new File(paths.getPendingTaskDir("job", "t"), "TASK").exists());
        assertFalse(new File(paths.getWorkerTaskDir("job", "t")).exists());
    }

    /**
     * Two pending tasks go out through the dispatcher's loop; the worker's STATUS of each comes back
     * with its DONE file, and a STATUS other than Completed counts as failed.
     */
    private static void dispatchPullAndCount(SysConfig config, File work, String node) throws Exception {
        PathHelper paths = new PathHelper(work.getPath());
        write(new File(paths.getPendingTaskDir("job", "ok"), "TASK"), "task ok");
        write(new File(paths.getPendingTaskDir("job", "bad"), "TASK"), "task bad");
        FileBasedJobDispatcher dispatcher = new FileBasedJobDispatcher(config);
        assertTrue(dispatcher.start());
        String nodeDir = paths.getDispatchedTasksDir("job", node);
        for (int i = 0; i < 300 && !(new File(nodeDir, "ok").exists() && new File(nodeDir, "bad").exists()); i++) {
            Thread.sleep(100);
        }
        File ok = new File(paths.getWorkerTaskDir("job", "ok"));
        File bad = new File(paths.getWorkerTaskDir("job", "bad"));
        assertEquals("task ok", new String(Files.readAllBytes(new File(ok, "TASK").toPath()), StandardCharsets.UTF_8));
        write(new File(ok, "STATUS"), "Completed");
        write(new File(ok, "DONE"), "");
        write(new File(bad, "STATUS"), "Failed");
        write(new File(bad, "DONE"), "");

        Map<String, JobStatus> status = new HashMap<String, JobStatus>();
        for (int i = 0; i < 300 && (status.get("job") == null || !status.get("job").jobFinished); i++) {
            Thread.sleep(100);
            status.clear();
            dispatcher.getJobStatusMap(status);
        }
        JobStatus js = status.get("job");
        assertTrue(js.jobFinished);
        assertEquals(1, js.succeedTaskCnt);
        assertEquals(1, js.failedTaskCnt);
        assertTrue(new File(paths.getSucceedTasksPath("job", "ok", node), "STATUS").exists());
        assertTrue(new File(paths.getFailedTasksPath("job", "bad", node), "STATUS").exists());
        for (int i = 0; i < 50 && ok.exists(); i++) {
            Thread.sleep(100); // the pull removes the worker's copy after its DONE file is in
        }
        assertFalse(ok.exists());
    }

    /** Runs the dispatcher's task for one pending task; returns its result. */
    private static boolean dispatch(PathHelper paths, String id, Node node) {
        DispatchTask task = new DispatchTask();
        task.pathHelper = paths;
        task.jobName = "job";
        task.taskId = id;
        task.node = node;
        boolean[] result = {true};
        task.cb = (job, taskId, ok) -> result[0] = ok;
        task.run();
        return result[0];
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
