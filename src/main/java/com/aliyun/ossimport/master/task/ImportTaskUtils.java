/*
 * Saves a task config to disk by writing a ".tmp" sibling and then renaming it onto the target
 * path, so the final name only appears once the whole message has been written. Any I/O failure
 * ends the process with status -2.
 */
package com.aliyun.ossimport.master.task;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ImportTaskUtils {
    public static void store(Protocol.TaskConfig output, String importTaskPath) {
        try {
            String tmpPath = importTaskPath + ".tmp";
            File file = new File(tmpPath);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                final int maxRetryCount = 5;
                int retryCount = 0;
                // mkdirs is tried up to five times; if every attempt fails, the FileOutputStream
                // constructor then throws and the process exits below.
                while (retryCount < maxRetryCount && !parent.mkdirs()) {
                    retryCount++;
                    LogPrint.error("mkdirs failed:" + parent.getAbsolutePath());
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            output.writeTo(fos);
            fos.close();
            // A failed rename becomes an IOException so it takes the same exit path as a write
            // error.
            if (!file.renameTo(new File(importTaskPath))) {
                throw new IOException("rename " + tmpPath + " failed");
            }
        } catch (IOException e) {
            LogPrint.error("write file " + importTaskPath + " fail," + ExceptionUtils.getStackTrace(e));
            System.exit(-2);
        }

    }
}
