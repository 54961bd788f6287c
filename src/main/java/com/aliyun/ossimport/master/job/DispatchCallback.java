/*
 * Receives the outcome of dispatching one task of a job, true on success.
 */
package com.aliyun.ossimport.master.job;

interface DispatchCallback {
    void complete(final String jobName, final String taskId, boolean result);
}
