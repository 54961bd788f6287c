/*
 * Plugs the Azure Blob lister into CloudScanner, which supplies all checkpoint handling and task
 * creation; only the lister factory is overridden.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

public class AzureBlobScanner extends CloudScanner {

    public AzureBlobScanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        super(config, helper, scheduler);
    }

    @Override
    FileLister createFileLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        return new AzureBlobLister(config, helper, cptHelper);
    }
}
