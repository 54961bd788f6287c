/*
 * Copies one finished task's result files from a worker node to the master and then clears the
 * task on the worker. It runs only once the worker's done file for the task exists. Each file goes
 * from the worker tasks directory through a local temp task directory into the master's dispatched
 * directory for that node. The done file is pulled last. Worker-side cleanup happens only after
 * every pull succeeds. Every run ends by reporting success or failure to the callback.
 */
package com.aliyun.ossimport.master.job;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.util.Node;
import com.aliyun.ossimport.util.NodeUtil;

import java.io.File;

class PullTask implements Runnable {
    /**
     * The creator sets these fields before the task runs. run reads them and never changes them.
     */
    PathHelper pathHelper;
    String jobName;
    String taskId;
    Node node;
    PullTaskCallback cb;

    public void run() {
        boolean succeed = false;
        try {
            String srcTaskDoneFile = pathHelper.getTaskDoneFilePath(pathHelper.getWorkerTasksDir(jobName), taskId);
            // With no done file on the node, nothing is pulled, and the finally block still
            // reports failure to the callback.
            if (!node.fileExists(srcTaskDoneFile)) {
                LogPrint.debug("skip to pull task, task is not done:" + srcTaskDoneFile + ", node ip:" + node.getIp());
                return;
            }

            String tmpTaskDir = pathHelper.getTempTaskDir(taskId);
            new File(tmpTaskDir).mkdirs();
            if (!new File(tmpTaskDir).exists()) {
                LogPrint.error("mkdirs failed:" + tmpTaskDir);
                return;
            }

            String tmpTaskDoneFile = pathHelper.getTaskDoneFilePath(pathHelper.getTempTasksDir(), taskId);
            File tmpDoneFile = new File(tmpTaskDoneFile);
            // Any done file left in the temp area by an earlier attempt is cleared before pulling.
            // If it cannot be deleted, the pull is abandoned.
            if (tmpDoneFile.exists()) {
                if (!tmpDoneFile.delete()) {
                    LogPrint.error("delete file failed, path:" + tmpDoneFile.getAbsolutePath());
                    return;
                }
            }

            // Each pulled file ends up under the master's dispatched directory for this node's IP.
            String nodeDir = pathHelper.getDispatchedTasksDir(jobName, node.getIp());

            //pull task status file
            String taskStatusPath = pathHelper.getTaskStatusPath(nodeDir, taskId);
            String tmpTaskStatusPath = pathHelper.getTaskStatusPath(pathHelper.getTempTasksDir(), taskId);
            String srcTaskStatusPath = pathHelper.getTaskStatusPath(pathHelper.getWorkerTasksDir(jobName), taskId);
            if (!NodeUtil.pullFile(srcTaskStatusPath, tmpTaskStatusPath, taskStatusPath, node)) {
                return;
            }

            //pull reTask file
            String reTaskStatusPath = pathHelper.getReTaskPath(nodeDir, taskId);
            String tmpReTaskStatusPath = pathHelper.getReTaskPath(pathHelper.getTempTasksDir(), taskId);
            String srcReTaskStatusPath = pathHelper.getReTaskPath(pathHelper.getWorkerTasksDir(jobName), taskId);
            if (!NodeUtil.pullReTaskFile(srcReTaskStatusPath, tmpReTaskStatusPath, reTaskStatusPath, node)) {
                return;
            }

            //pull audit log file
            String tmpAuditLogPath = pathHelper.getAuditLogPath(pathHelper.getTempTasksDir(), taskId);
            String srcAuditLogPath = pathHelper.getAuditLogPath(pathHelper.getWorkerTasksDir(jobName), taskId);
            String auditLogPath = pathHelper.getAuditLogPath(nodeDir, taskId);
            // The audit log and the error list are pulled only when present on the node, while the
            // status and done pulls run with no existence check.
            if (node.fileExists(srcAuditLogPath)) {
                if (!NodeUtil.pullFile(srcAuditLogPath, tmpAuditLogPath, auditLogPath, node)) {
                    return;
                }
            }

            //pull error list file
            String tmpErrorListPath = pathHelper.getErrorListPath(pathHelper.getTempTasksDir(), taskId);
            String srcErrorListPath = pathHelper.getErrorListPath(pathHelper.getWorkerTasksDir(jobName), taskId);
            String errorListPath = pathHelper.getErrorListPath(nodeDir, taskId);
            if (node.fileExists(srcErrorListPath)) {
                if (!NodeUtil.pullFile(srcErrorListPath, tmpErrorListPath, errorListPath, node)) {
                    return;
                }
            }

            //pull done file
            String tmpTaskDonePath = pathHelper.getTaskDoneFilePath(pathHelper.getTempTasksDir(), taskId);
            String srcTaskDonePath = pathHelper.getTaskDoneFilePath(pathHelper.getWorkerTasksDir(jobName), taskId);
            String taskDonePath = pathHelper.getTaskDoneFilePath(nodeDir, taskId);
            // The done file comes after every other pull, so it reaches the node directory only
            // once the others have.
            if (!NodeUtil.pullFile(srcTaskDonePath, tmpTaskDonePath, taskDonePath, node)) {
                return;
            }

            // The worker's descriptor and task directory are removed only after all pulls succeed,
            // so an early return leaves the worker copy in place.
            String taskDescFile = pathHelper.getTaskDescPath(pathHelper.getWorkerTasksDir(jobName), taskId);
            if (node.fileExists(taskDescFile)) {
                node.remove(taskDescFile);
                LogPrint.info("remove task descFile:" + taskDescFile);
            }

            String taskDir = pathHelper.getTaskDir(pathHelper.getWorkerTasksDir(jobName), taskId);
            LogPrint.info("remove task dir:" + taskDir);
            node.remove(taskDir);

            //remove tmp task dir
            new File(tmpTaskDir).delete();

            succeed = true;
        } catch (Exception e) {
            LogPrint.error("PullTask exception:", e);
            e.printStackTrace();
        } finally {
            // This runs on every exit, including the early returns above, so the callback is told
            // once per run. succeed is true only when every step completed.
            this.cb.onPullDone(jobName, taskId, succeed);
            if (succeed) {
                LogPrint.info("pull done,job:" + jobName + ",task:" + taskId + ",succeed:" + succeed);
            }
        }
    }
}
