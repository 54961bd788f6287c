package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

/**
 * Supplies only the Oss lister; all other scanning behavior comes from CloudScanner.
 */
public class OssScanner extends CloudScanner {
    public OssScanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        super(config, helper, scheduler);
    }

    FileLister createFileLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        return new OssLister(config, helper,cptHelper);
    }
}
