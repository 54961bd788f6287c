/*
 * Starts a worker process. It loads the system config named by -c, copies settings into
 * GlobalConfig, and builds the fixed-size task pool and the shared bandwidth limiter. It then
 * starts UpdateConfigTask to keep them current and loops forever, handing new tasks from the job
 * watcher to the pool. The config must load before the pool and limiter are built, since their
 * sizes come from it.
 */
package com.aliyun.ossimport.worker;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.flowcontroller.BandwidthLimiter;
import com.aliyun.ossimport.worker.flowcontroller.FlowControllerInputStream;
import com.aliyun.ossimport.worker.job.JobWatcher;
import com.aliyun.ossimport.worker.task.Task;
import com.aliyun.ossimport.worker.task.TaskStatus;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class WorkerDaemon {

    /**
     * Worker Daemon entry
     *
     * @param args -c /path/to/conf
     */
    public static void main(String[] args) {

        // Exactly two arguments are accepted, "-c" then the config directory; anything else exits
        // with -1.
        if (args.length != 2 || !args[0].equals("-c")) {
            LogPrint.error("Please specify -c path_to_conf_dir");
            System.exit(-1);
        }

        LogPrint.info("Start worker server, Version:0.1 Args:" + args[0] + " " + args[1]);

        // This runs before the config is loaded, so these JDK URL connection timeouts (in ms) take
        // GlobalConfig's current value, 30000 unless set earlier.
        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(GlobalConfig.getSocketTimeout()));
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(GlobalConfig.getSocketTimeout()));

        SysConfig sc = new SysConfig();

        try {
            sc.load(args[1]);
        } catch (IOException e) {
            LogPrint.error("Load sys config exception", e);
            e.printStackTrace();
            System.exit(-1);
        }

        GlobalConfig.setWorkerAbortWhenUncatchedException(sc.isWorkerAbortWhenUncatchedException());
        GlobalConfig.setRecordMd5(sc.isWorkerRecordMd5());
        GlobalConfig.setSocketTimeout(sc.getSocketTimeout());

        JobWatcher jobWatcher = new JobWatcher(sc.getWorkingDir() + "worker/jobs/");
        // The cast lets UpdateConfigTask resize the pool later; newFixedThreadPool returns a
        // ThreadPoolExecutor.
        ThreadPoolExecutor taskWorker = (ThreadPoolExecutor) Executors.newFixedThreadPool(sc.getWorkerTaskThreadNum());

        BandwidthLimiter limiter = new BandwidthLimiter(sc.getWorkerMaxThroughput());
        // This must run before any Data is built, as every stream DataBuilder makes passes through
        // FlowControllerInputStream.
        FlowControllerInputStream.init(limiter);

        Thread updateConfigTask = new UpdateConfigTask(sc, taskWorker, limiter);
        updateConfigTask.start();

        while (true) {
            Task task = null;
            // A new task is fetched only while fewer than 10 are pending, and the short-circuit &&
            // skips getNewTask otherwise. With 10 pending, or no new task, the loop sleeps 1 s and
            // checks again.
            if (jobWatcher.getTaskStatusCount(TaskStatus.PENDING) < 10 && (task = jobWatcher.getNewTask()) != null) {
                taskWorker.execute(task);
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
