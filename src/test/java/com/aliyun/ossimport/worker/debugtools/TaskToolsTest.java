/*
 * Builds task files with ImportTaskUtils.store from the task() template, runs GenTaskByFailedTask,
 * SplitTask, ParseTask, GenTask and AuditServer through their mains, and reads the results back
 * with ImportJobRun.task or as text. The audit-server test writes a source file and a tasks dir
 * under the relative C:/test tree and starts AuditServer on a daemon thread with a conf from
 * SshHost.conf. It waits for the import task, then places an AUDIT copy of that task in the same
 * tasks dir and waits again.
 */
package com.aliyun.ossimport.worker.debugtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.ImportJobRun;
import com.aliyun.ossimport.SshHost;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.master.task.ImportTaskUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The task file tools through their mains. GenTask, SplitTask and AuditServer's task use fixed
 * paths that are relative here ("C:/test/...", "c:/test/..."), so they land in the working dir and
 * are removed after each test.
 */
public class TaskToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void removeFixedPaths() throws Exception {
        // The tests write under both "C:" and "c:", which are separate folders on a case-sensitive
        // file system, so both are removed.
        FileUtils.deleteDirectory(new File("C:"));
        FileUtils.deleteDirectory(new File("c:"));
    }

    /** Only dirs with a TASK and a non-empty audit.log; each path is what precedes " Detail:". */
    @Test
    public void genTaskByFailedTaskKeepsTheFailedPathsOfAnAuditLog() throws Exception {
        File in = tmp.newFolder("in");
        Protocol.TaskConfig task = task("t", "ok.txt", "two words.txt", "a/b.bin");
        ImportTaskUtils.store(task, in + "/t/TASK");
        // The blank line adds no path, and "two words.txt" shows that a path may contain spaces.
        Files.write(new File(in, "t/audit.log").toPath(), ("2026-12-12 17:13:40 CheckFailed two words.txt Detail:check size failed, Expect:6 Actual:12\n\n"
                + "2026-12-12 17:13:40 CheckFailed a/b.bin Detail:get target meta failed.\n").getBytes(StandardCharsets.UTF_8));
        // clean has an empty audit.log, so no task is generated for it.
        ImportTaskUtils.store(task("clean", "x"), in + "/clean/TASK");
        new File(in, "clean/audit.log").createNewFile();
        File out = tmp.newFolder("out");

        GenTaskByFailedTask.main(new String[] {in + "/", out + "/"});
        // The only output dir is the source task id with "_2" added.
        assertEquals(Arrays.asList("t_2"), Arrays.asList(out.list()));
        Protocol.TaskConfig again = ImportJobRun.task(new File(out, "t_2/TASK"));
        assertEquals("t_2", again.getTaskId());
        // The template task is AUDIT, so the generated task's job type is changed to IMPORT while
        // its local config stays the same.
        assertEquals(Protocol.TaskConfig.JobType.IMPORT, again.getJobType());
        assertEquals(Arrays.asList("two words.txt", "a/b.bin"), again.getRelativePathList());
        assertEquals(task.getLocalConfig(), again.getLocalConfig());
    }

    /** 20,001 paths make chunks of 10,000, 10,000 and 1; ParseTask prints one as text. */
    @Test
    public void splitTaskChunksByTenThousandPaths() throws Exception {
        String[] paths = new String[20001];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = "p" + i;
        }
        // SplitTask takes no arguments and reads this fixed location.
        ImportTaskUtils.store(task("T", paths), "c:/test/split/3/TASK");
        SplitTask.main(new String[0]);
        for (int i = 0; i < 3; i++) {
            // Chunk i sits in split_task_3_i and has the id T_i.
            Protocol.TaskConfig chunk = ImportJobRun.task(new File("c:/test/split/3/split_task_3_" + i + "/TASK"));
            assertEquals("T_" + i, chunk.getTaskId());
            // Chunk 2 is subList(20000, 20001), the single path p20000.
            assertEquals(Arrays.asList(paths).subList(i * 10000, Math.min((i + 1) * 10000, paths.length)), chunk.getRelativePathList());
        }
        File text = new File(tmp.getRoot(), "text/T_2.txt");
        ParseTask.main(new String[] {"c:/test/split/3/split_task_3_2/TASK", text.getPath()});
        String printed = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
        // ParseTask writes the protobuf text format: snake_case field names with quoted string
        // values.
        assertTrue(printed, printed.startsWith("task_id: \"T_2\"\n") && printed.contains("relative_path: \"p20000\"\n"));
    }

    /** GenTask's task in AuditServer's jobs dir (workingDir "C:/test"), then an audit task of it. */
    @Test
    public void auditServerRunsGenTasksImportAndItsAudit() throws Exception {
        File root = tmp.newFolder("oss");
        new File(root, "hjtest2").mkdirs();
        System.setProperty("oss.stub.root", root.getPath());
        // The object hjtest2/test.zip checked below must match these bytes.
        File zip = new File("c:/test/local/test.zip");
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), "zip".getBytes(StandardCharsets.UTF_8));
        File tasks = new File("C:/test/worker/jobs/test/tasks");
        new File(tasks, "testlocal").mkdirs();
        GenTask.main(new String[0]);
        File conf = SshHost.conf(new File("C:/test"), "");
        Thread server = new Thread(() -> AuditServer.main(new String[] {"-c", conf.getPath()}));
        server.setDaemon(true);
        server.start();
        // testlocal is the task dir whose status is awaited after GenTask fills the jobs dir.
        assertEquals("Completed", ImportJobRun.statusWhenDone(new File(tasks, "testlocal")));
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File(root, "hjtest2/test.zip").toPath()));

        File audit = new File(tasks.getParentFile(), "testaudit");
        // The same task content with id testaudit and job type AUDIT. It is stored outside tasks
        // and renamed in, so the dir appears in tasks with its TASK file already written.
        ImportTaskUtils.store(ImportJobRun.task(new File(tasks, "testlocal/TASK")).toBuilder().setTaskId("testaudit")
                .setJobType(Protocol.TaskConfig.JobType.AUDIT).build(), audit + "/TASK");
        assertTrue(audit.renameTo(new File(tasks, "testaudit")));
        assertEquals("Completed", ImportJobRun.statusWhenDone(new File(tasks, "testaudit")));
    }

    private static Protocol.TaskConfig task(String id, String... paths) {
        // A minimal target config; the tests compare only ids, job types, paths and the local
        // config.
        Protocol.CloudConfig oss = Protocol.CloudConfig.newBuilder().setDomain("d").setAccessId("k").setBucket("b").build();
        return Protocol.TaskConfig.newBuilder().setTaskId(id).setTaskType(Protocol.TaskConfig.TaskType.LOCAL)
                .setJobType(Protocol.TaskConfig.JobType.AUDIT).setTargetOssConfig(oss)
                .setLocalConfig(Protocol.LocalConfig.newBuilder().setPrefix("/src/")).addAllRelativePath(Arrays.asList(paths))
                .setTotalSize(0L).setPbEnd(true).build();
    }
}
