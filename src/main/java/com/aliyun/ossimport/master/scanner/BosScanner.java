/*
 * Ties BosLister to CloudScanner, whose checkpoint-backed task creation is used unchanged.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

public class BosScanner extends CloudScanner {

    public BosScanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        super(config, helper, scheduler);
    }

    @Override
    FileLister createFileLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        return new BosLister(config, helper, cptHelper);
    }
}
