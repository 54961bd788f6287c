/*
 * Walks a local directory tree from a prefix and packs files that pass the filter into import
 * tasks stored in the job's pending tasks directory, tracking progress in a CheckpointHelper keyed
 * by that prefix. Without a scheduler and scanner it walks the whole subtree itself. With them,
 * each subdirectory is handed to a new scheduled task and skipped by this walk: multi-thread while
 * its slash count is below the configured depth, single-thread after that. setPrefix must be
 * called before run(), because run() starts the walk at the helper's prefix. When the walk ends,
 * the last partial task is stored, the checkpoint is marked finished and saved, and the callback
 * runs.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.codec.MD5;
import com.aliyun.ossimport.master.filter.Filter;
import com.aliyun.ossimport.master.filter.FilterCreator;
import com.aliyun.ossimport.master.task.ImportTaskBuilder;
import com.aliyun.ossimport.master.task.ImportTaskUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.commons.lang.StringUtils;

class LocalScanTask implements Runnable {
    JobConfig config;
    PathHelper helper;
    Runnable callback;
    Filter filter;
    CheckpointHelper cptHelper;
    class SingleThreadVisitor extends SimpleFileVisitor<Path> {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            String name = file.toString();
            // Files the filter rejects by returning true are skipped; the full path string is used
            // as the object name.
            if (filter != null && filter.filter(name, attrs) == false) {
                add(name, attrs.size());
            }
            return FileVisitResult.CONTINUE;
        }
    }
    class MultiThreadVisitor extends SingleThreadVisitor {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            String name = dir.toString();
            // The trailing slash makes the name comparable with the prefix, which setPrefix also
            // ends with a slash.
            if (name.endsWith("/") == false) {
                name += "/";
            }
            LogPrint.info("dir:" + name + ", prefix:" + cptHelper.getPrefix());
            // The start directory itself is walked by this task; handing it off would pass on the
            // whole tree and add nothing here.
            if (name.equals(cptHelper.getPrefix())) {
                return FileVisitResult.CONTINUE;
            }
            // Depth is the slash count of the path, e.g. /data/a/ has 3; below the configured
            // depth the subdirectory gets a multi-thread task that splits again.
            int count = StringUtils.countMatches(name, "/");
            if (count < config.getMaxMultiThreadScanDepth()) {
                LogPrint.info("create new multi-thread task:" + config.getJobName() + ", dir:" + name + ", depth:" + count);
                scheduler.addTask(scanner.createMultiThreadTask(name, callback));
            } else {
                LogPrint.info("create new single-thread task:" + config.getJobName() + ", dir:" + name + ", depth:" + count);
                scheduler.addTask(scanner.createSingleThreadTask(name, callback));
            }
            // The subtree is left to the new task, so this walk adds only files directly under the
            // start directory.
            return FileVisitResult.SKIP_SUBTREE;
        }
    }
    /**
     * Both are set only by setSchedulerAndScanner; when either is null, run() uses the
     * single-thread visitor.
     */
    TaskScheduler scheduler = null;
    FileScanner scanner = null;

    LocalScanTask(JobConfig config, PathHelper helper, Runnable callback) {
        this.config = config;
        this.helper = helper;
        this.callback = callback;
        this.filter = FilterCreator.create(this.config);
        cptHelper = new CheckpointHelper();
    }

    /**
     * Appending a slash gives "dir" and "dir/" the same prefix and the same checkpoint file, whose
     * path is keyed by the MD5 of this prefix.
     */
    public void setPrefix(String prefix) {
        String p = prefix;
        if (p.endsWith("/") == false) {
            p += "/";
        }
        cptHelper.setPrefix(p);
        cptHelper.setCheckpointPath(helper.getCheckpointPath(config.getJobName(), config.getImportSince(), MD5.digest(p)));
    }

    public void setSchedulerAndScanner(TaskScheduler scheduler, FileScanner scanner) {
        this.scheduler = scheduler;
        this.scanner = scanner;
    }

    String getImportTaskPath(ImportTaskBuilder builder) {
        String taskId = MD5.digest(builder.getLastObj()) + "_" + System.currentTimeMillis();
        String tasksDir = this.helper.getPendingTasksDir(this.config.getJobName());
        return this.helper.getTaskDescPath(tasksDir, taskId);
    }

    private ImportTaskBuilder builder = null;
    void add(String name, long size) {
        if (builder == null) {
            builder = new ImportTaskBuilder(config);
        }
        // Platform separators become '/', so Windows paths give the same style of names as Unix
        // paths.
        name = name.replace(File.separatorChar, '/');
        builder.add(name, size);
        cptHelper.addSize(size);
        if (builder.isEnough()) {
            cptHelper.saveCheckpoint(); //备注：保存checkpoint在前，保存task文件在后，中间如果出现故障有丢失任务的可能
            ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
            builder = null;
        }
    }

    public void run() {
        Path start = Paths.get(cptHelper.getPrefix());
        try {
            FileVisitor<Path> visitor = (scanner == null || scheduler == null) ? new SingleThreadVisitor() : new MultiThreadVisitor();
            if (start.toFile().exists()) {
                Files.walkFileTree(start, visitor);
            } else {
                LogPrint.info(cptHelper.getPrefix() + " not exist");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any failure during the walk ends the whole process with status -1.
            System.exit(-1);
        } catch (Exception e) { //防御性保护
            e.printStackTrace();
            System.exit(-1);
        }
        // The last partial task is stored without a checkpoint save first; the save below also
        // marks the prefix finished.
        if(builder != null) {
            ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
            builder = null;
        }
        cptHelper.setFinished(true);
        cptHelper.saveCheckpoint();
        if (callback != null) {
            callback.run();
            callback = null;
        }
        // The references are dropped so a finished task no longer holds the scheduler or scanner.
        scanner = null;
        scheduler = null;
        LogPrint.info("local scan done:" + cptHelper.toString());
    }
}
