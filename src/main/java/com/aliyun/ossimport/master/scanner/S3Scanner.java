package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

/**
 * Supplies only the S3 lister; all other scanning behavior comes from CloudScanner.
 */
public class S3Scanner extends CloudScanner {
    public S3Scanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        super(config, helper, scheduler);
    }

    FileLister createFileLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        return new S3Lister(config, helper,cptHelper);
    }
}
