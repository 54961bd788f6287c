/*
 * Command-line entry point of the standalone tool. main expects "-c <sys config> <command> [arg]",
 * loads the system config and dispatches to start, submit, clean, stat or retry. Malformed input
 * goes to onBadArgs, which prints usage and exits. Submit and clean work on the working
 * directory's job queue and job folders, and clean refuses to run while the directory lock can't
 * be taken. Start takes that lock before launching the worker and the master, while stat and retry
 * go through JobStatUtil.
 */
package com.aliyun.ossimport.standalone;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.master.job.JobStatUtil;
import com.aliyun.ossimport.util.FileLockUtil;
import com.aliyun.ossimport.util.LocalNode;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class OssImport {
    public static void main(String[] args) throws IOException {
        // The config path must be args[1] after "-c" and the command args[2]; fewer than three
        // arguments exit before any of them is read.
        if (args.length < 3 || !args[0].equals("-c")) {
            onBadArgs();
        }
        SysConfig sysConfig = new SysConfig();
        try {
            // An unreadable config prints its stack trace and exits with usage text rather than
            // going on with an empty config.
            sysConfig.loadLocalConfig(args[1]);
        } catch (IOException ie) {
            ie.printStackTrace();
            onBadArgs();
        }

        if (args[2].equals("start")) {
            doStart(sysConfig);
        } else if (args[2].equals("submit")) {
            if (args.length < 4) {
                onBadArgs();
            }
            doSubmitJob(sysConfig, args[3]);
        } else if (args[2].equals("clean")) {
            if (args.length < 4) {
                onBadArgs();
            }
            doCleanJob(sysConfig, args[3]);
        } else if (args[2].equals("stat")) {
            // "detail" is the only fourth argument stat accepts; any other value, or none, gives
            // the summary.
            if (args.length >= 4 && args[3].equals("detail")) {
                doStatJob(sysConfig, true);
            } else {
                doStatJob(sysConfig, false);
            }
        } else if (args[2].equals("retry")) {
            if (args.length < 4) {
                onBadArgs();
            }
            doRetryJob(sysConfig, args[3]);
        } else {
            System.err.println("unknown command:" + args[2]);
            onBadArgs();
        }
    }

    private static void doRetryJob(SysConfig sysConfig, String job) {
        JobStatUtil ju = new JobStatUtil(sysConfig.getWorkingDir());
        ju.retryFailedTasks(job);
    }

    private static void doStatJob(SysConfig sysConfig, boolean detail) {
        JobStatUtil ju = new JobStatUtil(sysConfig.getWorkingDir());
        Vector<String> jobs = new Vector<String>();
        boolean ok = ju.listJobs(jobs);
        if (!ok) {
            System.err.println("list job failed!");
        } else if (jobs.size() == 0) {
            System.out.println("no jobs is running or finished.");
        } else {
            for (String job : jobs) {
                System.out.println("-------------- job stats ---------------");
                statJob(ju, job, detail);
                System.out.println("----------------------------------------");
            }
        }
    }

    /**
     * Each task list is fetched in turn, and the first failure logs and returns, so no counts are
     * printed for that job after the header.
     */
    private static void statJob(JobStatUtil ju, String jobName, boolean detail) {
        System.out.println("---------------- job stat ------------------");
        Vector<String> succeedTasks = new Vector<String>();
        Vector<String> failedTasks = new Vector<String>();
        Vector<String> pendingTasks = new Vector<String>();
        Vector<String> runningTasks = new Vector<String>();
        Vector<String> progress = new Vector<String>();
        Vector<String> dispatchedTasks = new Vector<String>();
        boolean scanFinished = ju.scanFinished(jobName);
        if (!ju.getPendingTasks(jobName, pendingTasks)) {
            LogPrint.error("get pending tasks failed:" + jobName);
            return;
        }
        if (!ju.getDispatchedTasks(jobName, dispatchedTasks)) {
            LogPrint.error("get dispatched tasks failed:" + jobName);
            return;
        }
        if (!ju.getRunningTasks(jobName, runningTasks, progress)) {
            LogPrint.error("get running tasks failed:" + jobName);
            return;
        }
        if (!ju.getSucceedTasks(jobName, succeedTasks)) {
            LogPrint.error("get succeed tasks failed:" + jobName);
            return;
        }
        if (!ju.getFailedTasks(jobName, failedTasks)) {
            LogPrint.error("get failed tasks failed:" + jobName);
            return;
        }
        System.out.println("JobName:" + jobName);
        String jobState = null;
        // A job counts as finished only when scanning is done and no task is pending, dispatched
        // or running. It is then "Succeed" with zero failed tasks and "Failed" otherwise: a
        // finished scan with 0/0/0 and 2 failed tasks gives "Failed", and an unfinished scan gives
        // "Running" whatever the counts.
        if (scanFinished && pendingTasks.size() == 0 && dispatchedTasks.size() == 0 && runningTasks.size() == 0) {
            if (failedTasks.size() == 0) {
                jobState = "Succeed";
            } else {
                jobState = "Failed";
            }
        } else {
            jobState = "Running";
        }
        System.out.println("JobState:" + jobState);
        System.out.println("PendingTasks:" + pendingTasks.size());
        System.out.println("DispatchedTasks:" + dispatchedTasks.size());
        System.out.println("RunningTasks:" + runningTasks.size());
        System.out.println("SucceedTasks:" + succeedTasks.size());
        System.out.println("FailedTasks:" + failedTasks.size());
        System.out.println("ScanFinished:" + scanFinished);
        if (detail) {
            System.out.println("RunningTasks Progress:");
            // progress is read at the same index as runningTasks, so getRunningTasks must fill
            // both lists in step and to the same length.
            for (int i = 0; i < runningTasks.size(); i++) {
                System.out.println(runningTasks.get(i) + ":" + progress.get(i));
            }
        }
    }

    private static void doCleanJob(SysConfig sysConfig, String jobName) {
        // Fails while another process holds the working-directory lock that start also acquires,
        // so the service must be stopped before a clean.
        if (!FileLockUtil.tryGetLock(sysConfig.getWorkingDir())) {
            System.out.println("Process:ossimport2.jar already running, please stop first(clean job前请先停掉ossimport2的服务进程)");
            System.exit(-1);
        }
        PathHelper pathHelper = new PathHelper(sysConfig.getWorkingDir());

        {
            String jobsDir = pathHelper.getJobDir(jobName);
            System.out.println("delete jobs dir:" + jobsDir);
            File dir = new File(pathHelper.getJobQueuePath());
            // listFiles gives null when the queue directory is missing or unreadable; that case is
            // treated as an empty queue.
            File[] queuedFiles = dir.listFiles();
            if (queuedFiles == null) {
                queuedFiles = new File[0];
            }
            // Queued configs are matched by the job name inside each file, not by file name, so
            // every queued copy of the job is removed. A file that fails to load prints its stack
            // trace and is still compared.
            for (File f : queuedFiles) {
                if (f.isFile()) {
                    JobConfig tc = new JobConfig();
                    try {
                        tc.load(f.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (tc.getJobName().equals(jobName)) {
                        f.delete();
                    }
                }
            }
            // The master job directory and then the worker job directory are each removed if
            // present; a deletion error is printed and does not stop the rest.
            if (new File(jobsDir).exists()) {
                try {
                    FileUtils.deleteDirectory(new File(jobsDir));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        {
            String workerJobsDir = pathHelper.getWorkerJobDir(jobName);
            if (new File(workerJobsDir).exists()) {
                try {
                    FileUtils.deleteDirectory(new File(workerJobsDir));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A job name is rejected when a queued config already carries it or its job directory exists,
     * so a name can be reused only after clean. Load errors from the new or queued configs
     * propagate out of main.
     */
    private static void doSubmitJob(SysConfig sysConfig, String jobDescPath) throws IOException {
        PathHelper pathHelper = new PathHelper(sysConfig.getWorkingDir());
        System.out.println("submit job:" + jobDescPath);

        JobConfig jc = new JobConfig();
        jc.load(jobDescPath);

        File dir = new File(pathHelper.getJobQueuePath());
        // Creating the queue directory first gives listFiles below a directory to list on a fresh
        // working directory.
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            if (f.isFile()) {
                JobConfig tc = new JobConfig();
                tc.load(f.getAbsolutePath());
                if (tc.getJobName().equals(jc.getJobName())) {
                    System.err.println("Error: job is running:" + jc.getJobName() + ", please clean it first");
                    return;
                }
            }
        }

        File jobDir = new File(pathHelper.getJobDir(jc.getJobName()));
        if (jobDir.exists()) {
            System.err.println("Error: job is running:" + jc.getJobName() + ", please clean it first");
            return;
        }

        LocalNode node = new LocalNode();
        // The config is copied into the queue as "<jobName>.cfg", whatever the submitted file is
        // called.
        node.putFile(jobDescPath, pathHelper.getJobQueuePath(), jc.getJobName() + ".cfg");
        System.out.println("submit job:" + jc.getJobName() + " success!");
    }

    private static void doStart(SysConfig sysConfig) {
        if (!FileLockUtil.tryGetLock(sysConfig.getWorkingDir())) {
            System.out.println("Already running please stop first");
            System.exit(-1);
        }
        // The worker runs on its own single thread named "ServerMain", while the master runs on
        // the calling thread.
        ExecutorService serverExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat("ServerMain").build());
        serverExecutor.execute(new WorkerMain(sysConfig));

        MasterMain master = new MasterMain(sysConfig);
        master.run();
    }

    private static void onBadArgs() {
        System.err.println("bad args");
        help();
    }

    private static void help() {
        System.out.println("start service:  java -jar ossimport2.jar -c sys.properties start");
        System.out.println("submit job: java -jar ossimport2.jar -c sys.properties  submit oss2oss.cfg");
        System.out.println("clean job: java -jar ossimport2.jar -c sys.properties clean oss2oss");
        System.out.println("stat job: java -jar ossimport2.jar -c sys.properties stat [detail]");
        System.out.println("retry all failed tasks: java -jar ossimport2.jar -c sys.properties retry [job");

        // Every help path exits with a failure status, including those reached through onBadArgs,
        // so callers never continue after it.
        System.exit(-1);

    }
}
