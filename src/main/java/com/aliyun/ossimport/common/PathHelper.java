/*
 * Builds string paths for an on-disk layout under one working directory, with tmp, master, worker
 * and trash subtrees. Per-job state such as pending, dispatched, succeeded and failed tasks,
 * checkpoints and finished jobs sits under master. Getters compose from one another, each
 * appending a name and the platform separator to its parent's path. Most directory getters end
 * with a separator, but the pending and dispatched task dirs, the succeed and failed dirs and the
 * checkpoint dir do not. No files are touched; only strings are built.
 */
package com.aliyun.ossimport.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PathHelper {

  /**
   * Appends one separator if it is missing, so child names can be added directly: /data/imp
   * becomes /data/imp/ on Unix. pathSeperator is already set here because instance field
   * initializers run before the constructor body.
   */
  public PathHelper(String dir) {
    workingDir = dir;
    if (!workingDir.endsWith(pathSeperator))
      workingDir += pathSeperator;
  }

  public String getTempDir() {
    return workingDir + "tmp" + pathSeperator;
  }

  public String getTempTasksDir() {
    return getTempDir() + WORKER_TASKS_DIR_NAME + pathSeperator;
  }

  public String getTempTaskDir(String taskId) {
    return getTempTasksDir() + taskId + pathSeperator;
  }

  /**
   * With working dir /w/ on Unix, taskId t1 gives /w/tmp/tasks/t1/TASK. The check variants insert
   * _check after the id, giving /w/tmp/tasks/t1_check/TASK.
   */
  public String getTempTaskFile(String taskId) {
    return getTempTasksDir() + taskId + pathSeperator + TASK_FILE_NAME;
  }

  public String getTempCheckTaskDir(String taskId) {
    return getTempTasksDir() + taskId + "_check" + pathSeperator;
  }

  public String getTempCheckTaskFile(String taskId) {
    return getTempTasksDir() + taskId + "_check" + pathSeperator + TASK_FILE_NAME;
  }

  public String getMasterDir() {
    return workingDir + MASTER_DIR_NAME + pathSeperator;
  }

  public String getWorkerDir() {
    return workingDir + WORKER_DIR_NAME + pathSeperator;
  }

  public String getJobQueuePath() {
    return getMasterDir() + JOB_QUEUE_NAME + pathSeperator;
  }

  public String getJobsDir() {
    return getMasterDir() + JOBS_DIR_NAME + pathSeperator;
  }

  public String getJobDir(String jobName) {
    return getJobsDir() + jobName + pathSeperator;
  }

  public String getCheckpointDir(String jobName, long timestamp) {
    // getJobDir already ends in a separator and one more is appended, so job j at timestamp 123
    // yields /w/master/jobs/j//checkpoints/123, with no trailing separator. getCheckpointPath then
    // appends /id.cpt.
    return getJobDir(jobName) + pathSeperator + CHECKPOINT_DIR_NAME + pathSeperator + timestamp;
  }

  public String getCheckpointPath(String jobName, long timestamp, String cptId) {
    return getCheckpointDir(jobName, timestamp) + pathSeperator + cptId + CHECKPOINT_SUFFIX;
  }

  public String getPendingTasksDir(String jobName) {
    return getJobDir(jobName) + PENDING_TASKS_DIR_NAME + pathSeperator;
  }

  public String getPendingTaskDir(String jobName, String taskId) {
    // No separator follows the task id here, unlike the directory getters above.
    return getPendingTasksDir(jobName) + taskId;
  }

  public String getDispatchedDir(String jobName) {
    return getJobDir(jobName) + DISPATCHED_DIR_NAME + pathSeperator;
  }

  public String getDispatchedTasksDir(String jobName, String hostName) {
    return getDispatchedDir(jobName) + hostName;
  }

  public String getJobDoneFilePath(String jobName) {
    return getJobDir(jobName) + DONE_FILE_NAME;
  }

  public String getWorkerJobsDir() {
    return getWorkerDir() + JOBS_DIR_NAME + pathSeperator;
  }

  public String getWorkerJobDir(String jobName) {
    return getWorkerJobsDir() + jobName + pathSeperator;
  }

  public String getWorkerTasksDir(String jobName) {
    return getWorkerJobDir(jobName) + WORKER_TASKS_DIR_NAME + pathSeperator;
  }

  public String getWorkerTaskDir(String jobName, String taskId) {
    return getWorkerTasksDir(jobName) + taskId + pathSeperator;
  }

  public String getTaskDir(String tasksDir, String taskId) {
    // A separator is always placed between tasksDir and taskId, whether or not tasksDir already
    // ends with one, and another after the id. The file getters below append their fixed names to
    // this.
    return tasksDir +pathSeperator  +taskId + pathSeperator;
  }

  public String getTaskDescPath(String tasksDir, String taskId) {
    return getTaskDir(tasksDir, taskId) + TASK_FILE_NAME;
  }

  public String getTaskDoneFilePath(String tasksDir, String taskId) {
    return getTaskDir(tasksDir, taskId) + DONE_FILE_NAME;
  }

  public String getTaskStatusPath(String tasksDir, String taskId) {
    return getTaskDir(tasksDir, taskId) + TASK_STATUS_FILE_NAME;
  }

  public String getReTaskPath(String tasksDir, String taskId) {
    return getTaskDir(tasksDir, taskId) + RE_TASK_FILE_NAME;
  }

  public String getAuditLogPath(String tasksDir, String taskId) {
    return getTaskDir(tasksDir, taskId) + TASK_AUDIT_LOG_NAME;
  }

  public String getErrorListPath(String tasksDir, String taskId) {
    return getTaskDir(tasksDir, taskId) + ERROR_LIST_NAME;
  }

  public String getJobLockPath(String job) {
    // The job directory ends in a separator, so the lock is a file named .lock inside it, such as
    // /w/master/jobs/j/.lock.
    return getJobDir(job) + LOCK_SUFFIX;
  }

  public String getSucceedTasksDir(String jobName) {
    // Returned without a trailing separator; the per-task getters below add one themselves.
    return getJobDir(jobName) + SUCCEED_TASKS_NAME;
  }

  public String getFailedTasksDir(String jobName) {
    return getJobDir(jobName) + FAILED_TASKS_NAME;
  }

  public String getFailedReTask(String jobName, String taskId) {
    return getFailedTasksDir(jobName) + pathSeperator + taskId + pathSeperator + RE_TASK_FILE_NAME;
  }

  public String getFailedTask(String jobName, String taskId) {
    return getFailedTasksDir(jobName) + pathSeperator + taskId + pathSeperator + TASK_FILE_NAME;
  }

  public String getSucceedTasksPath(String jobName, String taskId, String nodeId) {
    // The entry name joins task and node with @, so task t1 on node n2 gives
    // .../succeed_tasks/t1@n2.
    return getSucceedTasksDir(jobName) + pathSeperator + taskId + "@" + nodeId;
  }

  public String getFailedTasksPath(String jobName, String taskId, String nodeId) {
    // Only the part of taskId before the first @ is kept, so an id that already carries a node
    // suffix is rebased. t1@n1 with node n2 gives .../failed_tasks/t1@n2, and an id without @ is
    // used whole.
    return getFailedTasksDir(jobName) + pathSeperator + taskId.split("@")[0] + "@" + nodeId;
  }

  public String getTrashDir() {
    return workingDir + TRASH_DIR + pathSeperator;
  }

  public String getTrashPath(String path) {
    String trashPath = getTrashDir() + path;
    // Trailing separators are stripped so the timestamp suffix attaches to the last name: path
    // jobs/j/ at millis 1000 gives /w/trash/jobs/j.1000. Two calls in the same millisecond yield
    // the same path.
    while (trashPath.endsWith(pathSeperator)) {
      trashPath = trashPath.substring(0, trashPath.length() - 1);
    }
    trashPath += ".";
    trashPath += System.currentTimeMillis();
    return trashPath;
  }

  public String getDoneJobsDir() {
    return getMasterDir() + DONE_JOBS_DIR_NAME + pathSeperator;
  }

  public String getDoneJobDirName(String jobName) {
    // Formats the JVM's default-zone local time at second resolution, giving
    // done_jobs/j.yyyyMMdd-HHmmss. A new formatter per call means none is shared across threads,
    // since SimpleDateFormat is not thread-safe.
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
    String now = df.format(new Date());
    return getDoneJobsDir() + jobName + "." + now;
  }

  /**
   * Fixed directory and file names of the layout; they are static but not final.
   */
  private static String MASTER_DIR_NAME = "master";
  private static String WORKER_DIR_NAME = "worker";

  private static String JOB_QUEUE_NAME = "jobqueue";
  private static String JOBS_DIR_NAME = "jobs";
  private static String PENDING_TASKS_DIR_NAME = "pending_tasks";
  private static String CHECKPOINT_DIR_NAME = "checkpoints";
  private static String DISPATCHED_DIR_NAME = "dispatched";
  private static String WORKER_TASKS_DIR_NAME = "tasks";
  private static String TASK_FILE_NAME = "TASK";
  private static String RE_TASK_FILE_NAME = "reTask";
  private static String DONE_FILE_NAME = "DONE";
  private static String TASK_STATUS_FILE_NAME = "STATUS";
  private static String TASK_AUDIT_LOG_NAME = "audit.log";
  private static String ERROR_LIST_NAME = "error.list";
  private static String LOCK_SUFFIX = ".lock";
  private static String CHECKPOINT_SUFFIX = ".cpt";
  private static String SUCCEED_TASKS_NAME = "succeed_tasks";
  private static String FAILED_TASKS_NAME = "failed_tasks";
  private static String DONE_JOBS_DIR_NAME = "done_jobs";

  private static String TRASH_DIR = "trash";

  private String workingDir;
  /**
   * Read from the JVM's file.separator property, so paths use / on Unix and \ on Windows.
   */
  private String pathSeperator = System.getProperties().getProperty("file.separator");
}
