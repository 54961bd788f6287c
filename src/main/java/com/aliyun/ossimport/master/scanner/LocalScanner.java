/*
 * Creates LocalScanTask runnables for a local directory prefix. Single-thread tasks walk their
 * whole subtree, while multi-thread tasks get this scanner and the scheduler so they can split
 * subdirectories into further tasks. createTaskWithCheckpoint returns null.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

public class LocalScanner implements FileScanner {
    JobConfig config;
    PathHelper helper;
    TaskScheduler scheduler;

    public LocalScanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        this.config = config;
        this.helper = helper;
        this.scheduler = scheduler;
    }

    @Override
    public Runnable createTaskWithCheckpoint(String path, Runnable callback) {
        return null;
    }
    @Override
    public Runnable createSingleThreadTask(String prefix, Runnable callback) {
        LocalScanTask task = new LocalScanTask(config, helper, callback);
        // setPrefix must run before the task is scheduled, since it sets both the start directory
        // and the checkpoint path.
        task.setPrefix(prefix);
        return task;
    }
    @Override
    public Runnable createMultiThreadTask(String prefix, Runnable callback) {
        LocalScanTask task = new LocalScanTask(config, helper, callback);
        task.setPrefix(prefix);
        task.setSchedulerAndScanner(this.scheduler, this);
        return task;
    }
}
