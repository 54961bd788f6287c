/*
 * Supplies CloudScanner with a Ks3Lister for each checkpoint helper, so KS3 buckets are scanned
 * through the inherited cloud scanning flow.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

public class Ks3Scanner extends CloudScanner {
    public Ks3Scanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        super(config, helper, scheduler);
    }

    FileLister createFileLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        return new Ks3Lister(config, helper,cptHelper);
    }
}
