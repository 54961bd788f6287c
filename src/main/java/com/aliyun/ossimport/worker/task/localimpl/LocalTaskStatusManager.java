/*
 * Tracks a status per task id and a count per status in memory, with a lock guarding both maps. At
 * construction, every subdirectory that contains a DONE file is counted as COMPLETED.
 * setTaskStatus moves one count from the old status to the new one. For COMPLETED, FAILED or ABORT
 * it also writes STATUS and DONE into the task directory, and it exits the process if that write
 * fails. Task ids are joined to tasksDir with no separator, so tasksDir must end with one.
 */
package com.aliyun.ossimport.worker.task.localimpl;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.worker.task.TaskInfo;
import com.aliyun.ossimport.worker.task.TaskStatus;
import com.aliyun.ossimport.worker.task.TaskStatusManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * "本地"任务状态管理器
 */
public class LocalTaskStatusManager implements TaskStatusManager{
	/**
	 * 任务描述文件所在的根目录
	 */
	private String tasksDir;

	/**
	 * 线程锁
	 */
	private Lock lock;

	/**
	 * 任务ID -> 任务状态
	 */
	private Map<String, TaskStatus> taskStatusMap;

	/**
	 * 任务状态  -> 数量
	 */
	private Map<TaskStatus, Integer> statusCountMap;

	/**
	 * 初始化，创建锁；读取已经存在的任务，保存到taskStatusMap和statusCountMap中
	 * @param tasksDir 任务描述文件所在的根目录
	 */
	public LocalTaskStatusManager(String tasksDir){
		lock = new ReentrantLock();

		this.taskStatusMap = new HashMap<String, TaskStatus>();
		this.statusCountMap = new HashMap<TaskStatus, Integer>();

		this.tasksDir = tasksDir;

		File file = new File(this.tasksDir);
		// Any directory with DONE counts as COMPLETED, whatever its STATUS file says.
		File[] completedTasks = file.listFiles(new FileFilterImpl());
		if (completedTasks == null){
			return;
		}
		for(File taskRoot : completedTasks){
			TaskInfo info = new LocalTaskInfo(taskRoot.getAbsolutePath());
			// LocalTaskInfo is used here only to derive the id from the directory name; its TASK
			// file is not loaded.
			taskStatusMap.put(info.getTaskId(), TaskStatus.COMPLETED);
		}
		// For example, three DONE directories give COMPLETED:3.
		statusCountMap.put(TaskStatus.COMPLETED, completedTasks.length);
	}

	@Override
	public int getStatusCount(TaskStatus status) {
		int count = 0;
		lock.lock();
		if (statusCountMap.containsKey(status)){
			count = statusCountMap.get(status);
		}
		lock.unlock();

		return count;
	}

	/**
	 * 设置任务状态，如果任务状态为COMPLETED, FAILED, ABORT任一状态，将执行以下操作
	 * 1. 将具体任务状态写入STATUS文件
	 * 2. 创建DONE文件，如果该文件不存在
	 * 3. 如果前面任一动作失败将退出进程
	 */
	@Override
	public void setTaskStatus(String taskId, TaskStatus status) {
		LogPrint.info("Task status changed, TaskDir:" + tasksDir + " TaskId:" + taskId + " TaskStatus:" + status.toString());
		TaskStatus oldStatus;
		lock.lock();
		// Setting the same status twice leaves the counts unchanged, since the count is
		// decremented and then incremented again.
		if(taskStatusMap.containsKey(taskId)){
			oldStatus = taskStatusMap.get(taskId);
			addCount(oldStatus, -1);
		}
		taskStatusMap.put(taskId, status);
		addCount(status, 1);
		lock.unlock();		
		// printStatus takes the lock itself, so it runs after the lock is released.
		printStatus();

		// The status files are written outside the lock.
		if (status == TaskStatus.COMPLETED || status == TaskStatus.FAILED || status == TaskStatus.ABORT){

			FileOutputStream out = null;
			try {
				String statPath =  tasksDir + taskId + "/STATUS";
				File statFile = new File(statPath);
				if(!statFile.exists())
					statFile.createNewFile();
				// FileOutputStream truncates the file, so STATUS holds only the latest status
				// name.
				out = new FileOutputStream(statFile);
				out.write(status.toString().getBytes());
				out.flush();
				out.close();
				out = null;
				
				// DONE is what the constructor looks for, so this task counts as COMPLETED after a
				// restart.
				String donePath =  tasksDir + taskId + "/DONE";
				File doneFile = new File(donePath);
				if(!doneFile.exists())
					doneFile.createNewFile();
				
			} catch (IOException e) {
				if (out != null){
					try {
						out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				e.printStackTrace();
				LogPrint.error("setTaskStatus failed, TaskDir:" + tasksDir + " taskId:" + taskId + " status:" + status.toString() + 
						".ErrorMsg: " + e);

				
				// Any I/O failure while writing the status files ends the whole process with exit
				// code -1.
				System.exit(-1);
			}
		}
	}

	@Override
	public TaskStatus getTaskStatus(String taskId) {
		lock.lock();
		// Unknown ids report NOTEXIST, which is the only status LocalTaskScanner accepts for new
		// tasks.
		TaskStatus status = getOrDefault(taskId);
		lock.unlock();		
		return status;
	}

	private TaskStatus getOrDefault(String taskId){
		if (taskStatusMap.containsKey(taskId)){
			return taskStatusMap.get(taskId);
		}
		return TaskStatus.NOTEXIST;
	}

	private int getOrDefault(TaskStatus status){
		if (statusCountMap.containsKey(status)){
			return statusCountMap.get(status);
		}
		return 0;
	}

	/**
	 * This method does no locking itself; setTaskStatus calls it while holding the lock.
	 */
	void addCount(TaskStatus status, int count){
		count += getOrDefault(status);
		statusCountMap.put(status, count);
	}

	void printStatus(){
		String statusString = "TasksDir:" + tasksDir + " current status:\n";
		lock.lock();
		// HashMap iteration order is unspecified, so the statuses may print in any order.
		for (Map.Entry<TaskStatus, Integer> entry: statusCountMap.entrySet()){
			statusString += entry.getKey().toString() + ":" + entry.getValue() + " ";
		}
		lock.unlock();
		LogPrint.info(statusString);
	}

	/**
	 * 文件过滤器，过滤出包含DONE文件的目录
	 */
	private class FileFilterImpl implements FileFilter{
		@Override
		public boolean accept(File path) {
			if(path.isDirectory()){
				File taskFile = new File(path.getAbsolutePath() + "/DONE");
				return taskFile.exists();
			}
			return false;
		}		
	}
}
