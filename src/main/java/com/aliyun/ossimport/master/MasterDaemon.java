/*
 * Starts the master process: it requires exactly the arguments "-c <path>", loads system
 * configuration from that path, and starts the status reporter singleton. It then hands the
 * configured working directory to a JobController and runs it on the main thread.
 */
package com.aliyun.ossimport.master;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.master.job.JobController;
import com.aliyun.ossimport.master.statistics.StatReporter;

import java.io.IOException;

public class MasterDaemon {

    public static void main(String[] args) throws IOException {
        // Any other argument shape prints usage and exits with status -1 before configuration is
        // read.
        if (args.length!=2 || !args[0].equals("-c")) {
            System.out.println("-c conf_path");
            System.exit(-1);
        }
        SysConfig sysConfig = new SysConfig();
        String confPath = args[1];
        sysConfig.load(confPath);

        String workingDir = sysConfig.getWorkingDir();
        LogPrint.info("job controller daemon start, working dir:" + sysConfig.getWorkingDir());

        //start status report
        StatReporter.getInstance().start();

        JobController jobController = new JobController(workingDir);
        jobController.run();

    }

}
