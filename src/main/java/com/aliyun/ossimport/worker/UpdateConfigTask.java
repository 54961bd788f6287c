/*
 * Runs forever in its own thread. About once a minute it asks the worker config to reload, and
 * when that reports a change it copies the new values into GlobalConfig, resizes the task pool and
 * resets the bandwidth limiter. The SysConfig, pool and limiter are the objects WorkerDaemon
 * built, so changes take effect on them in place.
 */
package com.aliyun.ossimport.worker;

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
                // Settings are applied only when the reload returns true. The socket timeout is
                // not reapplied here, unlike at startup.
                if (config.tryReloadWorkSysConfig()) {
                    GlobalConfig.setWorkerAbortWhenUncatchedException(config.isWorkerAbortWhenUncatchedException());
                    GlobalConfig.setRecordMd5(config.isWorkerRecordMd5());
                    // Core and maximum get the same value, so the pool stays fixed-size, as it was
                    // created in WorkerDaemon. A larger count raises the maximum first, as the core
                    // size may not exceed it.
                    taskWorker.setMaximumPoolSize(Math.max(taskWorker.getMaximumPoolSize(), config.getWorkerTaskThreadNum()));
                    taskWorker.setCorePoolSize(config.getWorkerTaskThreadNum());
                    taskWorker.setMaximumPoolSize(config.getWorkerTaskThreadNum());
                    limiter.setMaxRate(config.getWorkerMaxThroughput());
                    FlowControllerInputStream.init(limiter);
                }
                // 60 000 ms, so there is one reload attempt per minute.
                Thread.sleep(60 * 1000);
            } catch (IOException ioe) {
                LogPrint.error("UpdateConfigTask running failed:" + ioe);
            } catch (InterruptedException ie) {
                // An interrupt is only logged and the loop carries on, so interrupting this thread
                // does not stop it.
                LogPrint.error("UpdateConfigTask running failed:" + ie);
            }

        }
    }
}
