/*
 * Verifies, one path at a time, that a copied path's metadata at the destination matches the
 * source. The static checkWithRetry reads source metadata through a Downloader and target metadata
 * through an Uploader, retrying each lookup, then compares them and writes any mismatch to an
 * ErrorFileLogger; LocalImportTask also calls it after uploading. run drives it over every path
 * from the task's PathReader and counts progress. It reports CHECKING, then COMPLETED, FAILED or
 * ABORT to the TaskStatusManager. The constructor registers the task as PENDING, so it must run
 * first.
 */
package com.aliyun.ossimport.worker.task.localimpl;

import com.aliyun.oss.common.utils.CaseInsensitiveMap;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.downloader.Downloader;
import com.aliyun.ossimport.worker.logger.ErrorFileLogger;
import com.aliyun.ossimport.worker.progress.Progress;
import com.aliyun.ossimport.worker.task.PathReader;
import com.aliyun.ossimport.worker.task.Task;
import com.aliyun.ossimport.worker.task.TaskInfo;
import com.aliyun.ossimport.worker.task.TaskStatus;
import com.aliyun.ossimport.worker.task.TaskStatusManager;
import com.aliyun.ossimport.worker.uploader.Uploader;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class LocalAuditTask extends Task {

    private TaskStatusManager statManager;
    private TaskInfo taskInfo;
    /**
     * Wall-clock milliseconds of the last progress print; starting at 0 makes the first checked
     * path print at once.
     */
    private long lastPrintProgressTime = 0;
    /**
     * Read once when the class loads: only the exact string "true" for the check_simple system
     * property switches checkWithRetry to comparing sizes alone instead of full metadata.
     */
    private static boolean checkSimple = System.getProperty("check_simple","false").equals("true");

    public LocalAuditTask(TaskStatusManager statManager, TaskInfo taskInfo) {
        this.statManager = statManager;
        this.taskInfo = taskInfo;
        // Registering PENDING at construction lets the status manager know the task from the
        // moment it is built, before run starts.
        statManager.setTaskStatus(getTaskId(), TaskStatus.PENDING);
    }

    public String getTaskId() {
        return taskInfo.getTaskId();
    }

    /**
     * Returns true only when the target matches the source for this path, and logs the reason
     * before every false result. Each lookup is tried up to retry times, so a retry of 0 or less
     * fails at once with "get source meta failed". A non-zero ignoreModifyTimestamp skips the
     * comparison for sources modified at or after it; 0 always compares.
     */
    public static boolean checkWithRetry(Uploader uploader, Downloader downloader, String path, int retry
            , ErrorFileLogger logger,long ignoreModifyTimestamp) throws IOException {
        // Simple mode: equal byte sizes are enough, and content headers, user metadata and
        // ignoreModifyTimestamp play no part.
        if (checkSimple) {
            Long sourceSize = null;
            Long targetSize = null;
            for (int i = 0; i < retry; i++) {
                sourceSize = downloader.getSize(path);
                if (sourceSize != null) break;
                LogPrint.info("downloader get " + path + " meta failed, retry:" + i);
            }
            if (sourceSize == null) {
                logger.checkFailed(path,"get source meta failed");
                return false;
            }

            for (int i = 0; i < retry; i++) {
                targetSize = uploader.getSize(path);
                if (targetSize != null) break;
                LogPrint.info("upload get " + path + " meta failed, retry:" + i);
            }
            if (targetSize == null) {
                logger.checkFailed(path,"get target meta failed");
                return false;
            }
            // Compared with equals because both are boxed Long values; == would compare
            // references.
            if (!sourceSize.equals(targetSize)) {
                logger.checkFailed(path, "check size failed, Expect:" + sourceSize + " Actual:" + targetSize);
                return false;
            }
            return true;
        }
        ObjectMetadata sourceMeta = null;
        ObjectMetadata targetMeta = null;
        for (int i = 0; i < retry; i++) {
            sourceMeta = downloader.getMeta(path);
            if (sourceMeta != null) break;
            LogPrint.info("downloader get " + path + " meta failed, retry:" + i);
        }
        if (sourceMeta == null) {
            logger.checkFailed(path,"get source meta failed");
            return false;
        }

        for (int i = 0; i < retry; i++) {
            targetMeta = uploader.getMeta(path);
            if (targetMeta != null) break;
            LogPrint.info("uploader get " + path + " size failed, retry:" + i);
        }
        if (targetMeta == null) {
            logger.checkFailed(path,"get target meta failed. source last modify: " + sourceMeta.getLastModified());
            return false;
        }
        // Example: with ignoreModifyTimestamp 1000 and a source modified at 1500 ms, the path
        // passes even if the sizes differ, while a source with no last-modified date is still
        // compared.
        if (ignoreModifyTimestamp != 0 && sourceMeta.getLastModified() != null && sourceMeta.getLastModified().getTime() >= ignoreModifyTimestamp) {
            //源文件最近修改时间不早于 ignoreModifyTimestamp 时，不进行属性对比
            return true;
        }
        // Checks stop at the first mismatch, in this order: length, Content-Type,
        // Content-Encoding, Content-Disposition, Content-Language. Each header is compared only
        // when the source has it, so a value present only on the target still passes.
        if (sourceMeta.getContentLength() != targetMeta.getContentLength()) {
            logger.checkFailed(path, "check size failed, Expect:" + sourceMeta.getContentLength() + " Actual:" +
                    targetMeta.getContentLength() + " . source last modify:" + sourceMeta.getLastModified()
                    + " target last modify:" + targetMeta.getLastModified());
            return false;
        } else if (sourceMeta.getContentType() != null
                && !sourceMeta.getContentType().equals(targetMeta.getContentType())) {
            logger.checkFailed(path, "check Content-Type failed, Expect:" + sourceMeta.getContentType() + " Actual:" +
                    targetMeta.getContentType() + " . source last modify:" + sourceMeta.getLastModified()
                    + " target last modify:" + targetMeta.getLastModified());
            return false;
        } else if (sourceMeta.getContentEncoding() != null
                && !sourceMeta.getContentEncoding().equals(targetMeta.getContentEncoding())) {
            logger.checkFailed(path, "check Content-Encoding failed, Expect:" + sourceMeta.getContentEncoding() + " Actual:" +
                    targetMeta.getContentEncoding() + " . source last modify:" + sourceMeta.getLastModified()
                    + " target last modify:" + targetMeta.getLastModified());
            return false;
        } else if (sourceMeta.getContentDisposition() != null
                && !sourceMeta.getContentDisposition().equals(targetMeta.getContentDisposition())) {
            logger.checkFailed(path, "check Content-Dispositition failed, Expect:" + sourceMeta.getContentDisposition() + " Actual:" +
                    targetMeta.getContentDisposition() + " . source last modify:" + sourceMeta.getLastModified()
                    + " target last modify:" + targetMeta.getLastModified());
            return false;
        } else if (sourceMeta.getRawMetadata().get("Content-Language") != null
                && !sourceMeta.getRawMetadata().get("Content-Language").equals(targetMeta.getRawMetadata().get("Content-Language"))) {
            logger.checkFailed(path, "check Content-Language failed, Expect:" + sourceMeta.getRawMetadata().get("Content-Language")
                    + " Actual:" + targetMeta.getRawMetadata().get("Content-Language") + " . source last modify:" + sourceMeta.getLastModified()
                    + " target last modify:" + targetMeta.getLastModified());
            return false;
        }
        // User metadata keys are compared without regard to case, so "Owner" on the source matches
        // "owner" on the target. Only source keys are checked, so extra keys on the target do not
        // fail the path.
        Map<String, String> caseInsensitiveSourceMeta = new CaseInsensitiveMap(sourceMeta.getUserMetadata());
        Map<String, String> caseInsensitiveTargetMeta = new CaseInsensitiveMap(targetMeta.getUserMetadata());
        for (Map.Entry<String, String> entry: caseInsensitiveSourceMeta.entrySet()) {
            if (!caseInsensitiveTargetMeta.containsKey(entry.getKey()) || !entry.getValue().equals(caseInsensitiveTargetMeta.get(entry.getKey()))) {
                logger.checkFailed(path, "check usermeta failed, Expect:" + entry.toString() + " Actual:" +
                        targetMeta.getUserMetadata().get(entry.getKey()) + " . source last modify:" + sourceMeta.getLastModified()
                        + " target last modify:" + targetMeta.getLastModified());
                return false;
            }
        }
        return true;
    }

    @Override
    public void run() {
        statManager.setTaskStatus(getTaskId(), TaskStatus.CHECKING);
        Downloader downloader = taskInfo.getDownloader();
        Uploader uploader = taskInfo.getUploader();
        ErrorFileLogger logger = taskInfo.getAuditLogger();
        PathReader pathReader = taskInfo.getPathReader();
        Progress progress = taskInfo.getProgress();

        // Errors already in the audit log before this run make the task end as FAILED even if
        // every path now passes.
        boolean allSuc = !logger.hasError();
        try {
            String path = null;
            while ((path = pathReader.getNextPath()) != null) {
                // Passes 0, so no path is exempted by modification time. The &= keeps checking
                // every remaining path after a failure instead of stopping.
                allSuc &= checkWithRetry(uploader, downloader, path, GlobalConfig.getDefaultRetry(), logger,0);
                progress.addCount(1);
                long ts = new Date().getTime();
                // Prints at most once per configured interval, measured in milliseconds against
                // Date.getTime. For example, with an interval of 5000, a path checked 3000 ms
                // after the last print does not print.
                if (lastPrintProgressTime + GlobalConfig.getPrintProgressInterval() < ts) {
                    progress.Print();
                    lastPrintProgressTime = ts;
                }
            }
        } catch (Exception e) {
            // An exception from reading or checking a path ends the task as ABORT. The logger and
            // path reader are closed here because the return skips the closing code after the try.
            e.printStackTrace();
            LogPrint.error("Task:" + getTaskId() + "Failed! Exception:" + e);
            if (logger != null) {
                logger.close();
                logger = null;
            }
            if (pathReader != null) {
                pathReader.close();
                pathReader = null;
            }
            statManager.setTaskStatus(getTaskId(), TaskStatus.ABORT);
            return;
        } finally {
            // Runs on both normal and aborted exits, so a final progress line is printed either
            // way.
            progress.Print();
        }

        if (logger != null) {
            logger.close();
            logger = null;
        }

        if (pathReader != null) {
            pathReader.close();
            pathReader = null;
        }

        // COMPLETED only if the audit log had no earlier errors and every path passed.
        TaskStatus status = allSuc? TaskStatus.COMPLETED : TaskStatus.FAILED;
        statManager.setTaskStatus(getTaskId(), status);
    }
}
