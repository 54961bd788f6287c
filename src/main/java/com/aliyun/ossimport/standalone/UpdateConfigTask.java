/*
 * Background thread that applies live changes to the worker's system config. Once a minute it asks
 * SysConfig to reload. When that reports a change, it pushes the new flags into GlobalConfig,
 * resizes the shared task pool and updates the bandwidth limiter used by
 * FlowControllerInputStream. The loop never ends: I/O and interrupt errors are logged and polling
 * goes on.
 */
package com.aliyun.ossimport.standalone;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.flowcontroller.BandwidthLimiter;
import com.aliyun.ossimport.worker.flowcontroller.FlowControllerInputStream;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

class UpdateConfigTask extends Thread {
    private SysConfig config;
    private ThreadPoolExecutor taskWorker;
    private BandwidthLimiter limiter;

    public UpdateConfigTask(SysConfig config, ThreadPoolExecutor taskWorker, BandwidthLimiter limiter) {
        this.config = config;
        this.taskWorker = taskWorker;
        this.limiter = limiter;
    }

    @Override
    public void run() {

        while (true) {
            try {
                if (config.tryReloadWorkSysConfig()) {
                    GlobalConfig.setWorkerAbortWhenUncatchedException(config.isWorkerAbortWhenUncatchedException());
                    GlobalConfig.setRecordMd5(config.isWorkerRecordMd5());
                    // ThreadPoolExecutor rejects a core size above the maximum and a maximum below
                    // the core size, so the maximum is raised first when the count grows.
                    taskWorker.setMaximumPoolSize(Math.max(taskWorker.getMaximumPoolSize(), config.getWorkerTaskThreadNum()));
                    // Example: growing from 4 to 8 threads sets max 8, core 8, max 8; shrinking
                    // from 8 to 4 keeps max at 8, then sets core 4 and max 4.
                    taskWorker.setCorePoolSize(config.getWorkerTaskThreadNum());
                    taskWorker.setMaximumPoolSize(config.getWorkerTaskThreadNum());
                    limiter.setMaxRate(config.getWorkerMaxThroughput());
                    // The limiter is registered again with the stream class after its rate
                    // changes.
                    FlowControllerInputStream.init(limiter);
                }
                Thread.sleep(60000);
            } catch (IOException ioe) {
                LogPrint.error("UpdateConfigTask running failed:" + ioe);
            } catch (InterruptedException ie) {
                LogPrint.error("UpdateConfigTask running failed:" + ie);
            }
        }

    }

}
