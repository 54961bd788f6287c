/*
 * Starts a ScanExecutor thread for one job with its config, path helper and callback; launch
 * returns without waiting.
 */
package com.aliyun.ossimport.master.job;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.scanner.ScanExecutor;

public class JobLauncher {
    public void launch(JobConfig config, PathHelper pathHelper, Runnable callback) {
        ScanExecutor task = new ScanExecutor(config, pathHelper, callback);
        task.start();
    }
}
