/*
 * Exposes what a running task needs: its config, id, root, job type and last-modify value, the
 * downloader and uploader that move data, separate error and audit loggers, the path source and
 * the progress tracker.
 */
package com.aliyun.ossimport.worker.task;

import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.downloader.Downloader;
import com.aliyun.ossimport.worker.logger.ErrorFileLogger;
import com.aliyun.ossimport.worker.progress.Progress;
import com.aliyun.ossimport.worker.uploader.Uploader;

public interface TaskInfo{
    public Protocol.TaskConfig.JobType getJobType();
    public String getTaskRoot();
    public String getTaskId();
    public Long getLastModify();
    public Downloader getDownloader();
    public Uploader getUploader();
    public ErrorFileLogger getErrorLogger();
    public ErrorFileLogger getAuditLogger();
    public PathReader getPathReader();
    public Progress getProgress();
    public Protocol.TaskConfig getTaskConfig();
}
