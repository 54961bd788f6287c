/*
 * Holds a transfer's completed and total byte size and object count, with Print to report them.
 * The add methods accumulate, while the set methods overwrite.
 */
package com.aliyun.ossimport.worker.progress;

public interface Progress {
	public void addSize(long size);
	public void setSize(long size);
	public long getSize();
	
	public void setTotalSize(long size);
	public long getTotalSize();
	
	public void addCount(long count);
	public void setCount(long count);
	public long getCount();
	
	public void setTotalCount(long count);
	public long getTotalCount();
	
	public void Print();
}
