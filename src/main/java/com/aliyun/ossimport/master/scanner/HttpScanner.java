/*
 * Builds the scan task for an HTTP list file. The file is read by a single HttpScanTask, so the
 * single-thread, multi-thread and checkpoint variants all return the same kind of task, and
 * prefixes are ignored. A saved checkpoint, which is a line count, is loaded first so the task
 * resumes past lines already stored as tasks.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class HttpScanner implements FileScanner {
    /**
     * The line count given to each new HttpScanTask; it stays 0 unless createTaskWithCheckpoint
     * loaded a value.
     */
    private long checkpoint = 0;
    private JobConfig config = null;
    private PathHelper helper = null;

    public HttpScanner(JobConfig config, PathHelper helper) {
        this.config = config;
        this.helper = helper;
    }

    @Override
    public Runnable createTaskWithCheckpoint(String checkpointPath, Runnable callback) {
        File file = new File(checkpointPath);
        if (file.exists()) {
            FileReader fr = null;
            BufferedReader reader = null;
            try {
                fr = new FileReader(file);
                reader = new BufferedReader(fr);
                // Only the first line is read; if nothing is ready, checkpoint keeps its current
                // value.
                if (reader.ready()) {
                    String tmp = reader.readLine();
                    checkpoint = Long.valueOf(tmp);
                }
            } catch (IOException e) {
                checkpoint = 1;
                e.printStackTrace();
                LogPrint.info("load paht:" + checkpointPath + " checkpoint failed, reset checkpoint = " + checkpoint);
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return createSingleThreadTask(null, callback);
    }

    @Override
    public Runnable createSingleThreadTask(String prefix, Runnable callback) {
        return new HttpScanTask(checkpoint, this.config, this.helper, callback);
    }

    @Override
    public Runnable createMultiThreadTask(String prefix, Runnable callback) {
        // The prefix is ignored because the list file has no prefixes to split the work by.
        return createSingleThreadTask(null, callback);
    }
}
