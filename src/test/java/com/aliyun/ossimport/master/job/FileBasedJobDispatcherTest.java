package com.aliyun.ossimport.master.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.SysConfig;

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
    public void doneTasksAreCountedByTheirStatusAndMovedAside() throws Exception {
        File conf = tmp.newFile("sys.properties");
        String work = tmp.newFolder("work").getPath();
        Files.write(conf.toPath(), ("workingDir=" + work + "\nworkerTaskThreadNum=1\nworkerMaxThroughput(KB/s)=0\n")
                .getBytes(StandardCharsets.UTF_8));
        SysConfig config = new SysConfig();
        config.loadLocalConfig(conf.getPath());
        PathHelper paths = new PathHelper(work);
        String node = paths.getDispatchedTasksDir("job", "localhost");
        doneTask(node, "ok", "Completed");
        doneTask(node, "bad", "Failed");

        FileBasedJobDispatcher dispatcher = new FileBasedJobDispatcher(config);
        assertTrue(dispatcher.start());
        Map<String, JobStatus> status = new HashMap<String, JobStatus>();
        dispatcher.getJobStatusMap(status);

        JobStatus js = status.get("job");
        assertEquals(1, js.succeedTaskCnt);
        assertEquals(1, js.failedTaskCnt);
        assertTrue(js.jobFinished);
        assertTrue(new File(paths.getSucceedTasksPath("job", "ok", "localhost")).isDirectory());
        assertTrue(new File(paths.getFailedTasksPath("job", "bad", "localhost")).isDirectory());
    }

    private static void doneTask(String nodeDir, String taskId, String status) throws Exception {
        File dir = new File(nodeDir, taskId);
        dir.mkdirs();
        new File(dir, "DONE").createNewFile();
        Files.write(new File(dir, "STATUS").toPath(), status.getBytes(StandardCharsets.UTF_8));
    }
}
