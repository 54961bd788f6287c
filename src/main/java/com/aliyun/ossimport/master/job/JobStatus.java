/*
 * Holds one job's task counts and scan and finish flags. The fields are volatile so another thread
 * reading them sees current values.
 */
package com.aliyun.ossimport.master.job;

class JobStatus {
    /* 待分配任务数 */
    volatile int pendingTasks = 0;
    /* 下发任务数 */
    volatile long dispatchedTaskCnt = 0;
    /* 已完成任务数 */
    volatile long succeedTaskCnt = 0;
    /* 失败任务数 */
    volatile long failedTaskCnt = 0;
    /* 是否扫描完 */
    volatile boolean scanFinished = false;
    /* 是否完成 */
    volatile boolean jobFinished = false;
}
