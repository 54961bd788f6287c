/*
 * Reads one task directory on disk: the TASK file is parsed as a protobuf TaskConfig, and the
 * first line of PROGRESS becomes the checkpoint string. Most getters load on demand when no config
 * is held yet, then build their object once and cache it in a field. If loading fails, they return
 * the field while it is still null. The checkpoint supplies both the path reader's starting count
 * and the restored progress counters. getTaskRoot, getTaskId and getTaskConfig never trigger a
 * load, so getTaskConfig returns null until another getter has loaded.
 */
package com.aliyun.ossimport.worker.task.localimpl;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.downloader.Downloader;
import com.aliyun.ossimport.worker.downloader.DownloaderImpl;
import com.aliyun.ossimport.worker.logger.ErrorFileLogger;
import com.aliyun.ossimport.worker.logger.LocalErrorFileLogger;
import com.aliyun.ossimport.worker.progress.LocalProgress;
import com.aliyun.ossimport.worker.progress.Progress;
import com.aliyun.ossimport.worker.task.PathReader;
import com.aliyun.ossimport.worker.task.TaskInfo;
import com.aliyun.ossimport.worker.uploader.OssUploader;
import com.aliyun.ossimport.worker.uploader.Uploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * 本地任务信息，基于文件读取
 */
public class LocalTaskInfo implements TaskInfo{
	/**
	 * 本地任务信息所在的目录
	 */
	private String taskRoot = null;

	/**
	 * 任务ID
	 */
	private String taskId = null;

	/**
	 * 任务类型，即导入or审计
	 */
	private Protocol.TaskConfig.JobType jobType = null;

	/**
	 * 任务的下载器
	 */
	private Downloader downloader = null;

	/**
	 * 任务的上传器
	 */
	private Uploader uploader = null;

	/**
	 * 任务的错误处理器
	 */
	private ErrorFileLogger errorLogger = null;
	/**
	 * Writer for audit.log in the task directory, created on first call to getAuditLogger.
	 */
	private ErrorFileLogger auditLogger = null;

	/**
	 * 任务的目录遍历器
	 */
	private PathReader pathReader = null;

	/**
	 * 任务的进度管理器
	 */
	private Progress progress = null;

	/**
	 * 任务的最后更新时间
	 */
	private Long lastModify = null;

	/**
	 * 任务的断点
	 */
	private String checkpoint = "";

	/**
	 * 任务的TaskConfig，该对象用于传输任务信息，是其他成员变量的基础
	 */
	private Protocol.TaskConfig taskConfig = null;

	public LocalTaskInfo(String taskRoot){
		// A trailing slash is added so file names can be appended by plain concatenation, e.g.
		// "/tasks/t1" becomes "/tasks/t1/".
		this.taskRoot = taskRoot.endsWith("/")?taskRoot:taskRoot + "/";
		// File.getName ignores a trailing separator, so "/tasks/t1" and "/tasks/t1/" both give the
		// id "t1".
		this.taskId = new File(taskRoot).getName();
	}

	/**
	 * load checkpoint文件的内容到checkpoint变量中
	 */
	protected void loadCheckpoint(){
		File  cpFile = new File(taskRoot + "PROGRESS");
		// A missing PROGRESS file leaves checkpoint at its initial empty string.
		if (!cpFile.exists()) {
			//do nothing
		}else{
			FileReader fr = null;
			BufferedReader br = null;
			try {
				fr = new FileReader(cpFile);
				br = new BufferedReader(fr);
				// An empty file is not ready, so checkpoint stays unchanged; otherwise only the
				// first line is kept.
				if (br.ready()){
					checkpoint = br.readLine();
				}
			} catch (IOException e) {
				e.printStackTrace();
				LogPrint.info("load task:" + taskRoot + " checkpoint failed, reset checkpoint = 0");
				// On a read error the checkpoint falls back to empty, which the log message
				// describes as 0.
				checkpoint = "";
			}finally{
				// Both the reader and its underlying FileReader are closed, and close errors are
				// ignored.
				if(fr != null){
					try {
						fr.close();
					} catch (IOException e) {
					}
				}
				if (br != null){
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * 加载任务信息，如果taskConfig为null，那该方法会被getXXXXX()方法调用
	 * 
	 * @return true or false
	 */
	protected boolean load(){
		FileInputStream input = null;
		try {
			// The checkpoint is read only after the TASK file parses successfully.
			input = new FileInputStream(taskRoot + "TASK");
			taskConfig = Protocol.TaskConfig.parseFrom(input);
			loadCheckpoint();
		} catch (Exception e) {
			e.printStackTrace();
			LogPrint.error("Parse TaskConfig failed! taskRoot:" + taskRoot + " ErrorMessage:" + e);
			return false;
		} finally{
			if(input != null){
				try {
					input.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				input = null;
			}
		}
		return true;
	}

	@Override
	public String getTaskRoot() {
		return taskRoot;
	}

	@Override
	public String getTaskId() {
		return taskId;
	}

	@Override
	public Protocol.TaskConfig.JobType getJobType() {
		// A null result here means TASK could not be parsed; LocalTaskScanner relies on this to
		// abort the task.
		if (jobType == null){
			if (taskConfig == null){
				if (!load()){
					return jobType;
				}
			}
			jobType = taskConfig.getJobType();
		}
		return jobType;
	}

	@Override
	public Downloader getDownloader() {
		if (downloader == null){
			if(taskConfig == null){
				if(!load()){
					return downloader;
				}
			}
			// The retry count is taken from the global configuration, not from the task.
			downloader = new DownloaderImpl(taskConfig, GlobalConfig.getDefaultRetry());
		}
		return downloader;
	}

	@Override
	public Uploader getUploader() {
		if (uploader == null){
			if(taskConfig == null){
				if(!load()){
					return uploader;
				}
			}
			uploader = new OssUploader(taskConfig);
		}
		return uploader;
	}

	@Override
	public ErrorFileLogger getErrorLogger() {
		if (errorLogger == null){
			if(taskConfig == null){
				if(!load()){
					return errorLogger;
				}
			}

			// Error entries go to error.list inside the task directory.
			String logPath = "error.list";
			File logFile = new File(taskRoot + logPath);
			errorLogger = new LocalErrorFileLogger(logFile);
		}
		return errorLogger;
	}

	@Override
	public ErrorFileLogger getAuditLogger() {
		if (auditLogger == null){
			if(taskConfig == null){
				if(!load()){
					return	auditLogger;
				}
			}

			String logPath = "audit.log";
			File logFile = new File(taskRoot + logPath);
			auditLogger = new LocalErrorFileLogger(logFile);
		}
		return auditLogger;
	}

	@Override
	public PathReader getPathReader() {
		if (pathReader == null){
			if(taskConfig == null){
				if(!load()){
					return pathReader;
				}
			}
			// The reader receives the relative path list together with the count parsed from the
			// checkpoint, narrowed to int.
			pathReader = new LocalPathReader(taskConfig.getRelativePathList(), (int)LocalProgress.parseCount(checkpoint));
		}
		return pathReader;
	}

	@Override
	public Progress getProgress() {
		if(progress == null){
			if(taskConfig == null){
				if(!load()){
					return progress;
				}
			}

			try {
				// LocalProgress is given the same PROGRESS path that loadCheckpoint reads, and its
				// counters are then restored from the checkpoint.
				progress = new LocalProgress(taskConfig.getTotalSize(), taskConfig.getRelativePathCount(), taskRoot + "PROGRESS");
				progress.setCount(LocalProgress.parseCount(checkpoint));
				progress.setSize(LocalProgress.parseSize(checkpoint));
			} catch (IOException e) {
				LogPrint.error("new LocalProgress excption:" + e);
				e.printStackTrace();
				// Nothing is cached on failure, so a later call builds the progress again.
				return null;
			}
		}
		return progress;
	}

	@Override
	public Long getLastModify() {
		if (lastModify == null){
			if(taskConfig == null){
				if(!load()){
					return lastModify;
				}
			}
			lastModify = taskConfig.getLastModify();
		}
		return lastModify;
	}

	@Override
	public Protocol.TaskConfig getTaskConfig() {
		// Returns the cached config without loading, so it is null until another getter has
		// succeeded.
		return taskConfig;
	}
}
