package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

/**
 * Supplies only the QiNiu lister; all other scanning behavior comes from CloudScanner.
 */
public class QiNiuScanner extends CloudScanner {
    public QiNiuScanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        super(config, helper, scheduler);
    }

    FileLister createFileLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        return new QiNiuLister(config, helper,cptHelper);
    }
}
