/*
 * Lists files of a cloud bucket through a directory-reading client, one page per list call. Each
 * call reads one page of the current directory from the stored marker; subfolders are pushed on a
 * stack, while files are filtered, collected and their sizes added to the checkpoint helper. When
 * a directory's pages run out the next folder is popped, and when the stack is also empty the
 * helper is marked finished, after which calls return at once.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.common.UpYun;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.attributes.CloudFileAttributes;
import com.aliyun.ossimport.master.attributes.FileAttributes;
import com.aliyun.ossimport.master.filter.Filter;
import com.aliyun.ossimport.master.filter.FilterCreator;
import com.aliyun.ossimport.master.statistics.ApiStatistics;
import com.aliyun.ossimport.master.statistics.StatReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.exception.ExceptionUtils;

class YoupaiLister implements FileLister {
    JobConfig config;
    CheckpointHelper cptHelper;
	Filter filter;
	ApiStatistics stat = null;
	UpYun client = null;
	String currentDir;
    String currentMarker;
    Stack<String> dirStack = new Stack<String>();

	public YoupaiLister (JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
		this.config = config;
		this.cptHelper = cptHelper;
		this.filter = FilterCreator.create(this.config);
		this.stat = StatReporter.getInstance().get("YoupaiList");
		this.currentDir = this.config.getSrcPrefix();
		this.currentMarker = null;
		client = new UpYun(this.config.getSrcBucket(),
				this.config.getSrcAccessKey(), this.config.getSrcSecretKey());
	}
	
	@Override
	public boolean list(ArrayList<FileAttributes> files) {
		if (!cptHelper.isFinished()) {
			try {
				long start = System.currentTimeMillis();
	            List<UpYun.FolderItem> ret = client.readDir(this.currentDir, this.currentMarker);
				stat.addLatency(System.currentTimeMillis() - start);

				if (ret != null) {
					for (UpYun.FolderItem s : ret) {
						// Item names come back relative to the current directory, so they are made
						// full paths here; pushed folders get a trailing '/' so this join works
						// when they are popped.
						s.name = this.currentDir + s.name;
						if (s.type.equals("Folder")) {
							dirStack.push(s.name + "/");
						} else {
							FileAttributes attr = new FileAttributes(s.name, new CloudFileAttributes(s));
							// A filter returning true drops the file, and its size is not counted.
							if (filter != null && filter.filter(attr.name(), attr)) {
								continue;
							}
							files.add(attr);
							cptHelper.addSize(attr.size());
						}
					}
				}

				// 当前目录列举结束后，切换到栈中的下一个子目录
				if (UpYun.LIST_END.equals(client.nextMarker)) {
		        	if (dirStack.isEmpty()) {
		        		cptHelper.setFinished(true);
		        	} else {
		        		this.currentDir = dirStack.pop();
		        		this.currentMarker = null;
		        		// Both markers are cleared so the popped directory is read from its first
		        		// page.
		        		client.nextMarker = null;
		        	}
				} else {
	        		this.currentMarker = client.nextMarker;
				}

			} catch (Exception e) {
				// After a failed read the directory and marker are unchanged and the method waits
				// a second, so the next call retries the same page.
				LogPrint.error("Youpai listPrifix error, " + ExceptionUtils.getStackTrace(e));
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		return cptHelper.isFinished();
	}
	
	public void close() {
	}
	
	public void saveCheckpoint() {
		cptHelper.saveCheckpoint();
	}
	
	public String toString() {
		return cptHelper.toString();
	}

}
