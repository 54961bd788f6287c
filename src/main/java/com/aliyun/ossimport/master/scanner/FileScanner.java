/*
 * Factory for scan tasks, either resumed from a checkpoint file or started fresh for a prefix in
 * single- or multi-thread form.
 */
package com.aliyun.ossimport.master.scanner;

public interface FileScanner {
    public Runnable createTaskWithCheckpoint(String path, Runnable cb);
    public Runnable createSingleThreadTask(String prefix, Runnable cb);
    public Runnable createMultiThreadTask(String prefix, Runnable cb);
}
