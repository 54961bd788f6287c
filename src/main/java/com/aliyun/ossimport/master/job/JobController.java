/*
 * Polls the job queue directory every 5 seconds and starts a scan for each job config file found
 * there. Each file is loaded into a JobConfig and handed to a JobLauncher with a callback: a plain
 * job gets Callback, which deletes the file, and an incremental job gets AutoImportCallback, which
 * writes the config back with a new start time, waits and launches the next round. Files that fail
 * to load are logged with their raw content and skipped.
 */
package com.aliyun.ossimport.master.job;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class JobController extends Thread {

    public JobController(String workingPath) {
        this.workingPath = workingPath;
        this.pathHelper = new PathHelper(workingPath);
    }

    @Override
    public void run() {
        String watchingPath = pathHelper.getJobQueuePath();
        LogPrint.info("watching job queue:" + watchingPath);
        Path path = Paths.get(watchingPath);
        // Loops without a stop condition; exceptions from a walk or the sleep are printed and the
        // loop goes on.
        while(true){
            try {
                Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, final BasicFileAttributes attrs) {
                        final JobConfig config = new JobConfig();
                        try {
                            // Any failure while loading, not only IOException, skips this file for
                            // this pass; it is tried again on the next walk.
                            config.load(file.toString());
                        } catch(Exception e) {
                            LogPrint.error("load job config file:" + file.toString() + " failed, skip it");
                            logFileContent(file.toString());
                            return FileVisitResult.CONTINUE;
                        }

                        Runnable callback = config.isIncrementalMode() ? new AutoImportCallback(file.toString(), config) : new Callback(file.toString());
                        JobLauncher launcher = new JobLauncher();
                        launcher.launch(config, pathHelper, callback);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        return FileVisitResult.CONTINUE;
                    }
                });

                Thread.sleep(5000);
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    Path getWatchingPath() {
        return Paths.get(pathHelper.getJobQueuePath());
    }

    class Callback implements Runnable {

        public Callback(String jobPath) {
            this.jobPath = jobPath;
        }

        @Override
        public void run() {
            LogPrint.info("delete job desc:" + this.jobPath);
            File file = new File(this.jobPath);
            file.delete();
        }

        String jobPath;
    }

    class AutoImportCallback implements Runnable {

        public AutoImportCallback(String jobPath, JobConfig config) {
           this.jobPath = jobPath;
           this.config = config;
           // Start of the next import window in seconds, ten minutes before this callback was
           // made: created at 1000000 s it holds 999400.
           timestamp = new Date().getTime() / 1000 - 10 * 60;
        }

        @Override
        public void run() {
            // Writes the window start into the job file in place, so an incremental job's file
            // stays in the queue.
            config.setImportSince(timestamp);
            config.store(jobPath);
            try {
                // Waits at least 15 minutes: a configured 300 s becomes 900 s, while 1800 s is
                // kept.
                long interval = config.getIncrementalModeInterval() < 15 * 60 ? 15 * 60 : config.getIncrementalModeInterval();
                Thread.sleep(interval * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            LogPrint.info("start incremental job, job path:" + jobPath + " importSince:" + timestamp);

            // Each round builds a fresh callback whose timestamp is taken now, so rounds chain
            // without limit.
            Runnable callback = new AutoImportCallback(jobPath, config);
            JobLauncher launcher = new JobLauncher();
            launcher.launch(config, pathHelper, callback);
        }

        String jobPath;
        JobConfig config;
        long timestamp;
    }

    /**
     * Logs the whole raw file, read with IOUtils.toString and the platform default charset; the
     * stream is closed in finally whatever happens.
     */
    private void logFileContent(String path){
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            String content = IOUtils.toString(in);
            LogPrint.error("config content: " + content);
        }catch(Exception e){
            // ignored, the config content is only logged for diagnosis
        } finally {
            if(in != null){
                try{
                    in.close();
                }catch(Exception e1){
                    // ignored
                }
            }
        }
    }

    String workingPath;
    PathHelper pathHelper;
}
