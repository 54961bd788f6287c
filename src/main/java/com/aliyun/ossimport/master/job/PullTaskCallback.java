/*
 * Receives each pull's outcome: job, task id and success flag.
 */
package com.aliyun.ossimport.master.job;

interface PullTaskCallback {
    void onPullDone(String jobName, String taskId, boolean succeed);
}
