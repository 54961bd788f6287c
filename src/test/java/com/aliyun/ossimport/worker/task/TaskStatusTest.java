/*
 * Writes two statuses through LocalTaskStatusManager over a temporary tasks folder and reads the
 * resulting files back as plain UTF-8 text.
 */
package com.aliyun.ossimport.worker.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.worker.task.localimpl.LocalTaskStatusManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskStatusTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The dispatcher counts a task as succeeded only when its STATUS file reads "Completed". */
    @Test
    public void finishedTaskWritesTheStatusTextTheDispatcherReads() throws Exception {
        File tasks = tmp.newFolder("tasks");
        new File(tasks, "t1").mkdirs();
        new File(tasks, "t2").mkdirs();
        // Task ids are appended to this path, so it ends with a slash.
        LocalTaskStatusManager manager = new LocalTaskStatusManager(tasks.getAbsolutePath() + "/");
        manager.setTaskStatus("t1", TaskStatus.COMPLETED);
        manager.setTaskStatus("t2", TaskStatus.FAILED);

        assertEquals("Completed", read(new File(tasks, "t1/STATUS")));
        // Completion also leaves a DONE marker file next to STATUS.
        assertTrue(new File(tasks, "t1/DONE").exists());
        assertEquals("Failed", read(new File(tasks, "t2/STATUS")));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
