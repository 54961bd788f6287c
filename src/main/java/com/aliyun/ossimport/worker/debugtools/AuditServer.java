/*
 * Runs a standalone worker loop: it loads the system config named by "-c dir", watches the jobs
 * folder under the configured working directory, and runs each task it takes on a fixed thread
 * pool sized from that config. A bandwidth limiter built from the configured maximum throughput is
 * installed into FlowControllerInputStream before any task is started. The loop never ends; it
 * sleeps a second whenever no task can be taken.
 */
package com.aliyun.ossimport.worker.debugtools;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.flowcontroller.BandwidthLimiter;
import com.aliyun.ossimport.worker.flowcontroller.FlowControllerInputStream;
import com.aliyun.ossimport.worker.job.JobWatcher;
import com.aliyun.ossimport.worker.task.Task;
import com.aliyun.ossimport.worker.task.TaskStatus;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuditServer {
    public static void main(String[] args) {
        // Exactly two arguments are accepted, the first being the literal flag "-c"; the second is
        // the path passed to SysConfig.load.
        if (args.length != 2 || !args[0].equals("-c")) {
            LogPrint.error("Please specify -c path_to_conf_dir");
            System.exit(-1);
        }
        System.out.println(new Date().getTime());

        LogPrint.info("Start AuditServer, Args:" + args[0] + " " + args[1]);

        // These JDK properties set the default connect and read timeouts for sun.net URL
        // connections, and are set before the first task is executed.
        System.setProperty("sun.net.client.defaultConnectTimeout", GlobalConfig.getSocketTimeout() + "");
        System.setProperty("sun.net.client.defaultReadTimeout", GlobalConfig.getSocketTimeout() + "");

        SysConfig sc = new SysConfig();
        try {
            sc.load(args[1]);
        } catch (IOException e) {
            LogPrint.error("Load sys config exception", e);
            e.printStackTrace();
            System.exit(-1);
        }

        JobWatcher jobWatcher = new JobWatcher(sc.getWorkingDir()+"worker/jobs/");
        ExecutorService taskWorker = Executors.newFixedThreadPool(sc.getWorkerTaskThreadNum());

        BandwidthLimiter limiter = new BandwidthLimiter(sc.getWorkerMaxThroughput());
        // The limiter is installed statically, so all tasks on the pool share one throughput
        // budget.
        FlowControllerInputStream.init(limiter);
        while (true) {
            // While fewer than 10 tasks are pending, a new task is taken and the loop goes round
            // again at once, so several tasks can be queued back to back; the one-second sleep
            // happens only when 10 or more are pending or no task is available.
            if (jobWatcher.getTaskStatusCount(TaskStatus.PENDING) < 10) {
                Task task = jobWatcher.getNewTask();
                if (task != null) {
                    taskWorker.execute(task);
                    continue;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
