/*
 * Shared task factory for the cloud scanners. Each method prepares a CheckpointHelper, asks the
 * subclass for a matching FileLister and wraps it in a SingleThreadTask or a MultiThreadTask.
 * Fresh tasks save their first checkpoint at once, at a path built from the job name, the
 * import-since value and an MD5 digest of the prefix. createTaskWithCheckpoint can later load that
 * file to resume.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.codec.MD5;

public abstract class CloudScanner implements FileScanner {

    protected JobConfig config;
    protected PathHelper helper;
    protected TaskScheduler scheduler;

    public CloudScanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        this.config = config;
        this.helper = helper;
        this.scheduler = scheduler;
    }

    abstract FileLister createFileLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper);

    @Override
    public Runnable createTaskWithCheckpoint(String path, Runnable cb) {
        CheckpointHelper cptHelper = new CheckpointHelper();
        // The multi-thread flag saved in the file decides which task type is rebuilt, and the
        // task's prefix also comes from the file.
        cptHelper.loadCheckpoint(path);
        FileLister lister = createFileLister(config, helper, cptHelper);

        Runnable task = null;
        if (cptHelper.isMultiThread()) {
            task = new MultiThreadTask(config, helper, lister, cb, cptHelper.getPrefix(), this, scheduler);
        } else {
            task = new SingleThreadTask(config, helper, lister, cb);
        }

        return task;
    }

    @Override
    public Runnable createSingleThreadTask(String prefix, Runnable cb) {
        CheckpointHelper cptHelper = new CheckpointHelper();
        cptHelper.setPrefix(prefix);
        cptHelper.setCheckpointPath(helper.getCheckpointPath(config.getJobName(), config.getImportSince(), MD5.digest(prefix)));
        // Saving before the lister runs means the file exists even if the task stops before its
        // first page. The same prefix always maps to the same file, which overwrites an older one.
        cptHelper.saveCheckpoint();
        FileLister lister = createFileLister(config, helper, cptHelper);
        SingleThreadTask task = new SingleThreadTask(config, helper, lister, cb);

        return task;
    }

    @Override
    public Runnable createMultiThreadTask(String prefix, Runnable cb) {
        CheckpointHelper cptHelper = new CheckpointHelper();
        cptHelper.setPrefix(prefix);
        // The "/" delimiter and the multi-thread flag are what mark this checkpoint as
        // multi-thread when it is reloaded.
        cptHelper.setDelimiter("/");
        cptHelper.setMultiThread(true);
        cptHelper.setCheckpointPath(helper.getCheckpointPath(config.getJobName(), config.getImportSince(), MD5.digest(prefix)));
        cptHelper.saveCheckpoint();
        FileLister lister = createFileLister(config, helper, cptHelper);
        MultiThreadTask task = new MultiThreadTask(config, helper, lister, cb, prefix, this, scheduler);

        return task;
    }

}
