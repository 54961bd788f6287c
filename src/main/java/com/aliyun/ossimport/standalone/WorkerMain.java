/*
 * Runs the worker side. It sets JVM-wide socket timeouts, copies worker flags into GlobalConfig,
 * builds a fixed-size task pool and a shared bandwidth limiter, and starts UpdateConfigTask to
 * retune both later. It then loops forever, pulling new tasks from a JobWatcher over the worker
 * jobs directory and handing them to the pool.
 */
package com.aliyun.ossimport.standalone;

import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.flowcontroller.BandwidthLimiter;
import com.aliyun.ossimport.worker.flowcontroller.FlowControllerInputStream;
import com.aliyun.ossimport.worker.job.JobWatcher;
import com.aliyun.ossimport.worker.task.Task;
import com.aliyun.ossimport.worker.task.TaskStatus;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

class WorkerMain implements Runnable {
    SysConfig config;

    WorkerMain(SysConfig conf) {
        config = conf;
    }

    public void run() {


        // These JDK properties set the default connect and read timeouts for its URL connections;
        // they are set before any task starts so every task gets them.
        System.setProperty("sun.net.client.defaultConnectTimeout", "" + GlobalConfig.getSocketTimeout());
        System.setProperty("sun.net.client.defaultReadTimeout", "" + GlobalConfig.getSocketTimeout());

        GlobalConfig.setWorkerAbortWhenUncatchedException(config.isWorkerAbortWhenUncatchedException());
        GlobalConfig.setRecordMd5(config.isWorkerRecordMd5());
        // The working directory is joined directly to "worker/jobs/", so it must end with a path
        // separator.
        JobWatcher jobWatcher = new JobWatcher(config.getWorkingDir() + "worker/jobs/");
        ThreadPoolExecutor taskWorker = (ThreadPoolExecutor) Executors.newFixedThreadPool(config.getWorkerTaskThreadNum());
        BandwidthLimiter limiter = new BandwidthLimiter(config.getWorkerMaxThroughput());
        FlowControllerInputStream.init(limiter);

        Thread updateConfigTask = new UpdateConfigTask(config, taskWorker, limiter);
        updateConfigTask.start();


        while (true) {
            // New tasks are fetched only while fewer than 10 are pending. After handing off a task
            // the loop tries again at once, and it sleeps one second only when nothing was taken.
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
