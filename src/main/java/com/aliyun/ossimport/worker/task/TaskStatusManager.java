package com.aliyun.ossimport.worker.task;

/**
 * Stores and queries the status of each task, keyed by its task id.
 */
public interface TaskStatusManager {
	public void setTaskStatus(String taskId, TaskStatus status);
	public TaskStatus getTaskStatus(String taskId);
	public int getStatusCount(TaskStatus status);
}
