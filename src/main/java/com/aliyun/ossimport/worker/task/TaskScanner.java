/*
 * Hands out a job's next task, or null when none is available, and counts that job's tasks by
 * status.
 */
package com.aliyun.ossimport.worker.task;

public interface TaskScanner {
	public Task getNewTask();
	public int getTaskStatusCount(TaskStatus status);
}
