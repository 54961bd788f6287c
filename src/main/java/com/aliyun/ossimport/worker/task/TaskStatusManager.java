package com.aliyun.ossimport.worker.task;

/**
 * Stores and queries the status of each task, keyed by its path.
 */
public interface TaskStatusManager {
	public void setTaskStatus(String taskPath, TaskStatus status);
	public TaskStatus getTaskStatus(String taskPath);
	public int getStatusCount(TaskStatus status);
}
