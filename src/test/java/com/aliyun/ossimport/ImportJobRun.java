package com.aliyun.ossimport;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.job.JobLauncher;
import com.aliyun.ossimport.worker.job.JobWatcher;
import com.aliyun.ossimport.worker.task.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs one job through the program's own scan and worker code without the dispatcher's polling:
 * the scan writes pending tasks, each is moved to the worker's tasks dir as a dispatch does, and
 * the worker's job watcher runs them. Also reads what the programs leave: a task file, a task's
 * status once it is done, what a main prints.
 */
public class ImportJobRun {
    /** Returns each task's dir mapped to the text of its STATUS file. */
    public static Map<File, String> run(File workDir, String jobProperties) throws Exception {
        PathHelper helper = new PathHelper(workDir.getPath());
        String jobName = scan(workDir, jobProperties);
        JobWatcher watcher = new JobWatcher(helper.getWorkerJobsDir());
        watcher.getNewTask();
        Task task;
        while ((task = watcher.getNewTask()) != null) {
            task.run();
        }
        Map<File, String> status = new TreeMap<File, String>();
        File[] tasks = new File(helper.getWorkerTasksDir(jobName)).listFiles();
        for (File dir : tasks == null ? new File[0] : tasks) {
            File statusFile = new File(dir, "STATUS");
            status.put(dir, statusFile.exists() ? new String(Files.readAllBytes(statusFile.toPath()), StandardCharsets.UTF_8) : null);
        }
        return status;
    }

    /** Scans the job and moves its pending tasks to the worker's tasks dir; returns the job's name. */
    public static String scan(File workDir, String jobProperties) throws Exception {
        File cfg = new File(workDir, "job.cfg");
        workDir.mkdirs();
        Files.write(cfg.toPath(), jobProperties.getBytes(StandardCharsets.UTF_8));
        JobConfig config = new JobConfig();
        config.load(cfg.getPath());
        PathHelper helper = new PathHelper(workDir.getPath());

        CountDownLatch scanned = new CountDownLatch(1);
        new JobLauncher().launch(config, helper, scanned::countDown);
        if (!scanned.await(300, TimeUnit.SECONDS)) {
            throw new AssertionError("scan did not finish");
        }
        File[] pending = new File(helper.getPendingTasksDir(config.getJobName())).listFiles();
        for (File task : pending == null ? new File[0] : pending) {
            File target = new File(helper.getWorkerTaskDir(config.getJobName(), task.getName()));
            target.getParentFile().mkdirs();
            Files.move(task.toPath(), target.toPath());
        }
        return config.getJobName();
    }

    public static Protocol.TaskConfig task(File taskFile) throws Exception {
        try (InputStream in = new FileInputStream(taskFile)) {
            return Protocol.TaskConfig.parseFrom(in);
        }
    }

    /** The STATUS of a task a worker runs, once its DONE file is there (30 s at the most). */
    public static String statusWhenDone(File task) throws Exception {
        for (int i = 0; i < 300 && !new File(task, "DONE").exists(); i++) {
            Thread.sleep(100);
        }
        return new String(Files.readAllBytes(new File(task, "STATUS").toPath()), StandardCharsets.UTF_8);
    }

    public interface Main {
        void run() throws Exception;
    }

    /** What main prints to System.out. */
    public static String output(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
