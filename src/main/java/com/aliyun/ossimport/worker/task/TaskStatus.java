package com.aliyun.ossimport.worker.task;

/**
 * The state of a worker task. The text of each state is what the STATUS file holds, and the
 * dispatcher counts a task as succeeded only when that file reads "Completed".
 */
public enum TaskStatus {
    NOTEXIST("NotExist"),
    PENDING("Pending"),
    RUNNING("Running"),
    CHECKING("Checking"),
    COMPLETED("Completed"),
    FAILED("Failed"),
    ABORT("Abort");

    private final String text;

    TaskStatus(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
