/*
 * Copies one pending task directory to a worker node, then marks it dispatched locally. The order
 * is fixed: check the local description, upload into a temporary directory on the node, fetch the
 * remote description back and compare sizes, move the temporary directory into the worker tasks
 * directory, then rename the local pending directory under a per-node dispatched directory. Each
 * exit, including an exception, reports the result once through the callback.
 */
package com.aliyun.ossimport.master.job;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.util.Node;

import java.io.File;

/**
 * No field is set in this class; all must be filled in before run is called.
 */
class DispatchTask implements Runnable {
    PathHelper pathHelper;
    String     jobName;
    String     taskId;
    Node       node;
    DispatchCallback cb;

    @Override
    public void run() {
        try {
            String pendingTaskDir = pathHelper.getPendingTaskDir(jobName, taskId);
            String pendingTaskDescPath = pathHelper.getTaskDescPath(pathHelper.getPendingTasksDir(jobName), taskId);
            File pendingTaskDescFile = new File(pendingTaskDescPath);
            // A missing or zero-length description leaves nothing usable to send, so the task
            // fails without touching the node.
            if (!pendingTaskDescFile.exists() || pendingTaskDescFile.length() == 0) {
                LogPrint.info("pending task desc not exist or empty, skip it:" + pendingTaskDir);
                cb.complete(jobName, taskId, false);
                return;
            }

            //1 create dispatched dir
            (new File(pathHelper.getDispatchedDir(jobName))).mkdirs();

            // The destination must exist on the node before the move to it further down.
            node.mkDir(pathHelper.getWorkerTasksDir(jobName));

            //3 copy task dir
            String tempTaskDir = pathHelper.getTempTaskDir(taskId);
            node.mkDir(tempTaskDir);

            // Uploading into a temporary directory keeps a half-copied task out of the worker
            // tasks directory if the upload fails.
            boolean result = node.putDir(pendingTaskDir, tempTaskDir);
            if (!result) {
                LogPrint.error("put task dir failed:" + pendingTaskDir);
                cb.complete(jobName, taskId, false);
                return;
            }

            //2 double check task file
            String localCheckTaskDir = pathHelper.getTempCheckTaskDir(taskId);
            String localCheckTaskPath = pathHelper.getTempCheckTaskFile(taskId);
            File localTaskDirFile = new File(localCheckTaskDir);
            File localCheckTaskFile = new File(localCheckTaskPath);
            localTaskDirFile.mkdirs();
            // A leftover check file from an earlier attempt is removed so it cannot pass the size
            // comparison.
            if (localCheckTaskFile.exists()) {
                localCheckTaskFile.delete();
            }
            String remoteCheckTaskPath = pathHelper.getTempTaskFile(taskId);
            result = node.getFile(remoteCheckTaskPath, localCheckTaskPath);
            if (!result) {
                LogPrint.error("double check task failed:" + taskId);
                cb.complete(jobName, taskId, false);
                return;
            }

            // Only lengths are compared: a 2048-byte local description passes against a 2048-byte
            // remote copy and fails against 2000 bytes, whatever the content.
            if (!localCheckTaskFile.exists() || localCheckTaskFile.length() != pendingTaskDescFile.length()) {
                LogPrint.error("double check task failed:" + taskId + " remote size:" + localCheckTaskFile.length() + " local size:" + pendingTaskDescFile.length());
                cb.complete(jobName, taskId, false);
                return;
            }

            localCheckTaskFile.delete();
            localTaskDirFile.delete();


            //4 rename parent temp dir to dest dir
            result = node.moveToDir(tempTaskDir, pathHelper.getWorkerTasksDir(jobName));
            if (!result) {
                LogPrint.error("rename task dir failed:" + tempTaskDir);
                cb.complete(jobName, taskId, false);
                return;
            }


            //5 rename dispatched dir
            String dispatchedTasksDir = pathHelper.getDispatchedTasksDir(jobName, node.getIp());
            (new File(dispatchedTasksDir)).mkdirs();
            String dispatchedDir = pathHelper.getTaskDir(dispatchedTasksDir, taskId);
            (new File(dispatchedDir)).delete();
            // This local move comes last, so a task is recorded as dispatched only after the node
            // holds it.
            result = (new File(pendingTaskDir)).renameTo(new File(dispatchedDir));
            if (!result) {
                LogPrint.error("rename dispatched task failed:" + dispatchedDir);
                cb.complete(jobName, taskId, false);
                return;
            }

            LogPrint.info("dispatched task:" + dispatchedDir);
            cb.complete(jobName, taskId, true);

        } catch (Exception e) {
            LogPrint.error("Dispatch task run exception:", e);
            e.printStackTrace();
            cb.complete(jobName, taskId, false);
        }

    }
}
