/*
 * Plugs the directory lister into the shared cloud scanner flow and routes every scan request,
 * including checkpoint resumes and multi-thread requests, to a single-thread task.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

// 从又拍扫描
public class YoupaiScanner extends CloudScanner {
	public YoupaiScanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
		super(config, helper, scheduler);
	}

	FileLister createFileLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
		return new YoupaiLister(config, helper, cptHelper);
	}

	/**
	 * cpPath is ignored; the task always starts from the configured source prefix.
	 */
	public Runnable createTaskWithCheckpoint(String cpPath, Runnable callback) {
		return createSingleThreadTask(config.getSrcPrefix(), callback);
	}

	/**
	 * Scans prefix with a single-thread task; this source only scans single-threaded.
	 */
	public Runnable createMultiThreadTask(String prefix, Runnable callback) {
		return createSingleThreadTask(prefix, callback);
	}
}
