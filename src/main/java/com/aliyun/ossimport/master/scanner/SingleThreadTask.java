/*
 * Runs one whole scan of a job on the calling thread. It pulls batches of files from the lister,
 * feeds each name and size into an ImportTaskBuilder, and stores the builder as a pending task
 * file whenever it reports it is full. After a batch that stored a task, or after the last batch,
 * the partly filled builder is stored too and only then is the lister's checkpoint saved. On
 * completion the callback runs once and the lister is closed; any throwable is logged and closes
 * the lister without running the callback.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.attributes.FileAttributes;
import com.aliyun.ossimport.master.codec.MD5;
import com.aliyun.ossimport.master.task.ImportTaskBuilder;
import com.aliyun.ossimport.master.task.ImportTaskUtils;

import java.util.ArrayList;

import org.apache.commons.lang.exception.ExceptionUtils;

public class SingleThreadTask implements Runnable {
	JobConfig config;
	PathHelper helper;
	boolean isFinished = false;
	FileLister lister = null;
	Runnable callback = null;

	public SingleThreadTask (JobConfig config, PathHelper helper, FileLister lister, Runnable callback) {
		this.config = config;
		this.helper = helper;
		this.lister = lister;
		this.callback = callback;
	}

	@Override
	public void run() {
		LogPrint.info("single thread scan start: " + config.getJobName());
		

		ImportTaskBuilder builder = null;
		ArrayList<FileAttributes> files = new ArrayList<FileAttributes>();
		try {
			while (true) {
				/* 枚举一批文件 */
				boolean saveCheckpoint = false;
				files.clear();
				// True once the lister has nothing more, but this last batch may still hold files,
				// so it is processed before the loop ends.
				this.isFinished = lister.list(files);

				/* 添加文件 */
				for (FileAttributes attr : files) {
					// The builder is created lazily, so empty batches never produce an empty task.
					if (builder == null) {
						builder = new ImportTaskBuilder(this.config);
					}
					builder.add(attr.name(), attr.size());

					/* 保存任务 */
					if (builder.isEnough()) {
						saveCheckpoint = true;
						ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
						builder = null;
					}
				}

				/* 保存最后一批未写满的任务 */
				if (saveCheckpoint || this.isFinished) {
					// Storing the partial builder before saving the checkpoint keeps the
					// checkpoint from covering files held only in memory.
					if (builder != null) {
						ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
						builder = null;
					}

					/* 保存扫描checkpoint */
					lister.saveCheckpoint();
				}

				/* finish */
				if (isFinished) {
					break;
				}
			}

			// 扫描完成回调
			if (callback != null) {
				callback.run();
				// Cleared so a second run of this object cannot fire the callback again.
				callback = null;
			}

			lister.close();
			LogPrint.info("scan done: " + config.getJobName() + ", task:" + lister.toString());
		} catch (Throwable e) {
			e.printStackTrace();
			LogPrint.error("scan fail:" + "\n" + ExceptionUtils.getFullStackTrace(e));
			lister.close();
		}
	}
	
	/**
	 * The task id joins the MD5 of the builder's last object name with the current millisecond
	 * time, under the job's pending tasks directory.
	 */
	String getImportTaskPath(ImportTaskBuilder builder)
	{
		String taskId = MD5.digest(builder.getLastObj()) + "_" + System.currentTimeMillis();
		String tasksDir = helper.getPendingTasksDir(config.getJobName());
		return helper.getTaskDescPath(tasksDir, taskId);
	}
}
