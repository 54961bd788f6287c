/*
 * Supplies CosLister and sends every task request through createSingleThreadTask. COS scans
 * therefore always run single-threaded, and each one writes a new checkpoint instead of loading an
 * existing file.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

public class CosScanner extends CloudScanner {
    public CosScanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        super(config, helper, scheduler);
    }

    @Override
    FileLister createFileLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        return new CosLister(config, helper, cptHelper);
    }

    @Override
    public Runnable createTaskWithCheckpoint(String path, Runnable cb) {
        return createSingleThreadTask(path, cb);
    }

    @Override
    public Runnable createMultiThreadTask(String prefix, Runnable cb) {
        return createSingleThreadTask(prefix, cb);
    }
}
