/*
 * Starts the master side in order: a file-based job dispatcher, then a job tracker over it, then
 * the statistics reporter, and finally the job controller over the working directory, which runs
 * on the calling thread. A failed start ends the process, with status 3 for the dispatcher and 4
 * for the tracker.
 */
package com.aliyun.ossimport.standalone;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.master.job.FileBasedJobDispatcher;
import com.aliyun.ossimport.master.job.JobController;
import com.aliyun.ossimport.master.job.JobDispatcher;
import com.aliyun.ossimport.master.job.JobTracker;
import com.aliyun.ossimport.master.statistics.StatReporter;

class MasterMain implements Runnable {
    private SysConfig config;

    MasterMain(SysConfig conf) {
        config = conf;
    }

    public void run() {
        JobDispatcher jd = new FileBasedJobDispatcher(config);

        boolean rc = jd.start();
        if (!rc) {
            LogPrint.error("JobDispatcher startRun failed");
            System.exit(3);
        } else {
            // The tracker is created only after the dispatcher started, and it is given that
            // started dispatcher.
            JobTracker jk = new JobTracker(jd);
            rc = jk.start();
            if (!rc) {
                LogPrint.error("JobTracker startRun failed");
                System.exit(4);
            }
        }

        String path = config.getWorkingDir();
        LogPrint.info("job controller daemon start, working dir:" + config.getWorkingDir());
        StatReporter.getInstance().start();

        JobController controller = new JobController(path);
        controller.run();
    }
}
