/*
 * Declares one method that hands a Runnable to whatever runs the tasks.
 */
package com.aliyun.ossimport.master.scanner;

// 任务调度器
public interface TaskScheduler {
	public void addTask(Runnable runnable);
}
