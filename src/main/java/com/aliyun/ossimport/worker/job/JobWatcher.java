/*
 * Watches a root directory in which each subdirectory is a job, and keeps one TaskScanner per job
 * keyed by directory name in sorted order. getNewTask asks the scanners in name order and returns
 * the first task found. Only when none has a task does it refresh the job list: it drops jobs
 * whose directories are gone and adds scanners over the tasks/ folder of new ones. A new job is
 * therefore picked up only after a call returns null, and the first call on a fresh watcher
 * returns null. getTaskStatusCount sums one status across all known jobs.
 */
package com.aliyun.ossimport.worker.job;

import com.aliyun.ossimport.worker.task.Task;
import com.aliyun.ossimport.worker.task.TaskScanner;
import com.aliyun.ossimport.worker.task.TaskStatus;
import com.aliyun.ossimport.worker.task.TaskStatusManager;
import com.aliyun.ossimport.worker.task.localimpl.LocalTaskScanner;
import com.aliyun.ossimport.worker.task.localimpl.LocalTaskStatusManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class JobWatcher {
	private File jobRootDir = null; 
	private FileFilter filter = null; 
	private Map<String, TaskScanner> jobTaskScannerMap = null;
	
	public JobWatcher(String jobRootDir){
		this.filter = new FileFilterImpl();
		this.jobTaskScannerMap = new TreeMap<String, TaskScanner>();		
		// Adds a trailing slash to the root path. The root is created when absent so that later
		// listings have a directory to read.
		if(!jobRootDir.endsWith("/")){
			jobRootDir += '/';
		}
		this.jobRootDir = new File(jobRootDir);
		if(this.jobRootDir.exists() == false) {
			this.jobRootDir.mkdirs();
		}
	}

	public Task getNewTask() {
		Task task = null;
		// TreeMap iterates keys in name order, so jobs with earlier names are drained before later
		// ones.
		for(TaskScanner s: this.jobTaskScannerMap.values()){
			task = s.getNewTask();
			if(task != null){
				return task;
			}
		}
		// The refresh runs only after every scanner came up empty, so job changes are noticed only
		// while the worker is idle.
		updateJobList();
		return null;
	}
	
	private void updateJobList() {
		//check if each job still exist, remove it if not.
		Iterator<Map.Entry<String, TaskScanner>> it = jobTaskScannerMap.entrySet().iterator();
		String jobName = null;
		while(it.hasNext()) {
			jobName = it.next().getKey();			
			File jobDir = new File(this.jobRootDir.getAbsolutePath() + "/" + jobName + "/");
			if(!jobDir.exists()) {
				it.remove();
				continue;
			}
		}		
		//scan for new jobs
		File [] newDir = this.jobRootDir.listFiles(this.filter);
		// listFiles returns null when the root is not a readable directory, which leaves the job
		// list unchanged apart from the removals.
		if(newDir == null){
			return;
		}
		for(File job: newDir){
			String watchDir = this.jobRootDir.getAbsolutePath() + "/" +job.getName() + "/tasks/";
			TaskStatusManager statManager = new LocalTaskStatusManager(watchDir);
			TaskScanner taskScanner = new LocalTaskScanner(watchDir, statManager);
			this.jobTaskScannerMap.put(job.getName(), taskScanner);
		}
	}
	
	public int getTaskStatusCount(TaskStatus status) {
		int count = 0;
		for(TaskScanner s: this.jobTaskScannerMap.values()){
			count += s.getTaskStatusCount(status);
		}
		return count;
	}
	
	private class FileFilterImpl implements FileFilter {
        @Override
        public boolean accept(File path) {
            // Accepts only directories whose name is not yet tracked.
            if (!path.isDirectory() || jobTaskScannerMap.containsKey(path.getName())) {
                return false;
            }
            return true;
        }
    }
}
