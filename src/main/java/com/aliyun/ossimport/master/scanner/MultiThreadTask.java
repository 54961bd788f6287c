/*
 * Walks one source prefix's listing in batches. Each subdirectory becomes a new scan task on the
 * shared scheduler, and plain files are grouped into import tasks that are stored as they fill. A
 * directory shallower than the configured multi-thread depth gets another MultiThreadTask; a
 * deeper one gets a SingleThreadTask. The lister's checkpoint is saved only after the grouped
 * files are stored, and the callback runs once the listing ends.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.attributes.FileAttributes;
import com.aliyun.ossimport.master.task.ImportTaskBuilder;
import com.aliyun.ossimport.master.task.ImportTaskUtils;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class MultiThreadTask extends SingleThreadTask {
    String prefix;
    FileScanner scanner;
    TaskScheduler scheduler;

    public MultiThreadTask(JobConfig config, PathHelper helper, FileLister lister, Runnable callback, String prefix, FileScanner scanner, TaskScheduler scheduler) {
        super(config, helper, lister, callback);
        this.prefix = prefix;
        this.scanner = scanner;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        LogPrint.info("multi-thread scan: " + prefix + ", start: " + config.getJobName());
        ImportTaskBuilder builder = null;
        ArrayList<FileAttributes> files = new ArrayList<FileAttributes>();
        try {
            while (!this.isFinished) {
                boolean saveCheckpoint = false;

                files.clear();
                this.isFinished = lister.list(files);
                for (FileAttributes attr : files) {
                    if (attr.isDirectory()) {
                        // Depth is the count of slashes in the name, so "a/b/" gives 2, and with a
                        // maximum of 3 it is split by another multi-thread task.
                        int depth = StringUtils.countMatches(attr.name(), "/");
                        if (depth < config.getMaxMultiThreadScanDepth()) {
                            LogPrint.info("create new multi-thread task:" + config.getJobName() + ", dir:" + attr.name()
                                    + ", depth:" + depth);
                            scheduler.addTask(scanner.createMultiThreadTask(attr.name(), callback));
                        } else {
                            LogPrint.info("create new single-thread task:" + config.getJobName() + ", prefix:" + attr.name()
                                    + ", depth:" + depth);
                            scheduler.addTask(scanner.createSingleThreadTask(attr.name(), callback));
                        }
                    } else {
                        if (builder == null) {
                            builder = new ImportTaskBuilder(config);
                        }

                        builder.add(attr.name(), attr.size());
                    }
                    // Checked after every entry, so a full builder is stored mid-batch and the
                    // next file starts a fresh one.
                    if (builder != null && builder.isEnough()) {
                        saveCheckpoint = true;
                        ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
                        builder = null;
                    }
                }
                // If nothing filled and listing goes on, the checkpoint is skipped and the partial
                // builder carries into the next batch, so a restart re-lists those files.
                if (!saveCheckpoint && !isFinished) {
                    continue;
                }
                // The leftover builder is stored before the checkpoint, so every file listed up to
                // that checkpoint is already in a stored task.
                if (builder != null) {
                    ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
                    builder = null;
                }
                lister.saveCheckpoint();
            }

            if (callback != null) {
                callback.run();
                callback = null;
            }
            lister.close();
            LogPrint.info("multi-thread scan done: " + config.getJobName() + ", task:" + lister.toString());
        } catch (Throwable e) {
            LogPrint.error("multi-thread scan failed.Exception:"
                    + com.aliyun.ossimport.util.StringUtils.getStackTrace(e));
            // On failure the callback is not run and the current batch's checkpoint is not saved.
            lister.close();
        }
    }
}
