/*
 * Base type for units of work that run as a Runnable. It adds no members of its own.
 */
package com.aliyun.ossimport.worker.task;

public abstract class Task implements Runnable {
	
}
