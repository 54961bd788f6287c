/*
 * Supplies paths one per getNextPath call, with reset and close to manage reading.
 */
package com.aliyun.ossimport.worker.task;

public interface PathReader {
	public String getNextPath();
	public void reset();
	public void close();
}
