/*
 * Polls a watch directory for task subdirectories and turns them into import or audit tasks. A
 * subdirectory qualifies only if it holds a TASK file and the status manager has no status for it.
 * One listing can yield several candidates: the first one that parses becomes the returned task,
 * and the rest are queued. Later calls drain that queue before listing again. A task whose job
 * type cannot be read is marked ABORT, so later scans no longer accept it.
 */
package com.aliyun.ossimport.worker.task.localimpl;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.worker.task.Task;
import com.aliyun.ossimport.worker.task.TaskInfo;
import com.aliyun.ossimport.worker.task.TaskScanner;
import com.aliyun.ossimport.worker.task.TaskStatus;
import com.aliyun.ossimport.worker.task.TaskStatusManager;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 本地任务扫描器
 */
public class LocalTaskScanner implements TaskScanner {
	private File watchDir;
	private FileFilterImpl filter;
	private TaskStatusManager statManager;
	/**
	 * Candidate task directories found by an earlier scan but not yet turned into tasks.
	 */
	private Queue<String> newPathQueue;

	public LocalTaskScanner(String watchDir, TaskStatusManager statManager){
		this.watchDir = new File(watchDir);
		this.statManager = statManager;
		filter = new FileFilterImpl(statManager);
		newPathQueue = new LinkedList<String>();
	}

	@Override
	public Task getNewTask() {
		// A queued path that fails to parse makes this call return null even if more paths are
		// still queued.
		if(!newPathQueue.isEmpty()){
			String taskRoot = newPathQueue.poll();
			return createTask(taskRoot);
		}

		Task task = null;
		// listFiles returns null when watchDir is not a readable directory.
		File[] newDir = watchDir.listFiles(filter);
		if (newDir == null){
			return null;
		}else{
			for (File file : newDir){
				// Candidates are tried in turn until one yields a task; every later candidate is
				// queued without being parsed.
				if (task == null){
					task = createTask(file.getAbsolutePath());
				}else {
					newPathQueue.offer(file.getAbsolutePath());
				}
			}
		}

		return task;
	}

	@Override
	public int getTaskStatusCount(TaskStatus status) {
		return statManager.getStatusCount(status);
	}

	/**
	 * 根据磁盘任务描述文件创建任务
	 * @param taskRoot 任务目录
	 * @return Task 对象
	 */
	private Task createTask(String taskRoot){
		TaskInfo info = new LocalTaskInfo(taskRoot);
		// 任务描述文件无法解析时没有任务类型
		if (info.getJobType() == null){
			LogPrint.error("parser task job type failed, taskRoot:" + info.getTaskRoot() + " taskId:" + info.getTaskId());
			statManager.setTaskStatus(info.getTaskId(), TaskStatus.ABORT);
			return null;
		}
		switch(info.getJobType()){
		case IMPORT:
			return new LocalImportTask(statManager, info);
		case AUDIT:
			return new LocalAuditTask(statManager, info);
		default:
			LogPrint.error("parser task job type failed, taskRoot:" + info.getTaskRoot() + " taskId:" + info.getTaskId());
			statManager.setTaskStatus(info.getTaskId(), TaskStatus.ABORT);
			return null;
		}
	}

	private class FileFilterImpl implements FileFilter{
		private TaskStatusManager statManager;

		public FileFilterImpl(TaskStatusManager statManager){			
			this.statManager = statManager;
		}

		@Override
		public boolean accept(File path) {
			if(path.isDirectory()){
				TaskStatus status = statManager.getTaskStatus(path.getName());
				// Only directories with no recorded status are accepted, so tasks already started
				// or finished are skipped.
				if(status == TaskStatus.NOTEXIST){
					File taskFile = new File(path.getAbsolutePath() + "/TASK");

					return taskFile.exists();
				}
			}
			return false;
		}		
	}
}
