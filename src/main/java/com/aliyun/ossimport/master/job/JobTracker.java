/*
 * Logs a status report for every job on a background thread. Each report is built from counters
 * that the dispatcher copies into a fresh map. run loops forever: it checks the clock, reports
 * once more than the interval has passed since the last report, and otherwise pauses. Any
 * exception inside the loop is caught, so the thread keeps reporting.
 */
package com.aliyun.ossimport.master.job;

import com.aliyun.ossimport.common.LogPrint;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class JobTracker implements Runnable {
    private JobDispatcher dispatcher;
    private Executor threadExecutor;

    /**
     * Holds seconds since the epoch. It starts at construction time, so the first report comes
     * only after a full interval.
     */
    private long lastReportTime;

    public JobTracker(JobDispatcher disp) {
        this.dispatcher = disp;

        this.lastReportTime = System.currentTimeMillis() / 1000;
    }

    public boolean start() {
        // A single thread named JobTracker runs this object's loop. Each call creates another
        // executor and another loop.
        this.threadExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("JobTracker").build());
        this.threadExecutor.execute(this);
        return true;
    }

    public void run() {
        while (true) {
            try {
                long now = System.currentTimeMillis() / 1000;
                // The comparison is strict: with lastReportTime 100 and an interval of 30, a
                // report happens at second 131 or later.
                if (now > lastReportTime + JOB_STATUS_REPORT_INTERVAL_SECONDS) {
                    Map<String, JobStatus> status = new ConcurrentHashMap<String, JobStatus>();
                    dispatcher.getJobStatusMap(status);

                    LogPrint.info("================ Jobs Status =================");
                    boolean first = true;
                    for (Map.Entry<String, JobStatus> e : status.entrySet()) {
                        if (!first) {
                            LogPrint.info("--------------------------------------");
                        }

                        LogPrint.info("JobName:" + e.getKey());
                        // A job is RUNNING until jobFinished is set. Once finished, any failed
                        // task makes it FAILED; otherwise it is SUCCEED.
                        String jobState = "RUNNING";
                        if (e.getValue().jobFinished) {
                            if (e.getValue().failedTaskCnt > 0) {
                                jobState = "FAILED";
                            } else {
                                jobState = "SUCCEED";
                            }
                        }
                        LogPrint.info("JobState:" + jobState);
                        LogPrint.info("Pending Task Count:" + e.getValue().pendingTasks);
                        LogPrint.info("Dispatched Task Count:" + e.getValue().dispatchedTaskCnt);
                        LogPrint.info("Succeed Task Count:" + e.getValue().succeedTaskCnt);
                        LogPrint.info("Failed Task Count:" + e.getValue().failedTaskCnt);
                        LogPrint.info("Is Scan Finished:" + e.getValue().scanFinished);

                        first = false;
                    }
                    LogPrint.info("==========================================");

                    this.lastReportTime = now;
                    // continue skips the pause, and the next time check fails until another
                    // interval has passed.
                    continue;
                }

                try {
                    Thread.sleep(JOB_STATUS_REPORT_INTERVAL_SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogPrint.error("Exception:" + e);

                try {
                    Thread.sleep(JOB_STATUS_REPORT_INTERVAL_SECONDS);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }
        }
    }


    private static int JOB_STATUS_REPORT_INTERVAL_SECONDS = 30;
}
