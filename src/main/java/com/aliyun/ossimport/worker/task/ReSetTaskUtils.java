/*
 * Serializes a TaskConfig to a file by first writing it to a path with "reTask" appended and then
 * renaming that file onto the target path. Readers of the target path therefore never see a file
 * that is still being written. Any I/O error while writing or closing ends the process with status
 * -2.
 */
package com.aliyun.ossimport.worker.task;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ReSetTaskUtils {

    // use atomic write file
    public static void store(Protocol.TaskConfig output, String importTaskPath) {
        FileOutputStream fos = null;
        try {
            // The suffix is added with no separator. For example, ".../tasks/t1" becomes
            // ".../tasks/t1reTask", so the temporary file sits in the same directory as the target
            // and the rename stays within it.
            String tmpPath = importTaskPath + "reTask";
            File tmpFile = new File(tmpPath);
            File dir = tmpFile.getParentFile();
            if (dir != null) {
                if (!dir.exists()) {
                    //ensure mkdirs
                    int retry = 0;
                    // Makes up to five mkdirs attempts, logging each failure. If the directory is
                    // still missing, opening the stream below throws and the process exits.
                    while (retry < 5) {
                        if (dir.mkdirs()) {
                            break;
                        } else {
                            retry++;
                            LogPrint.error("mkdirs failed:" + dir.getAbsolutePath());
                        }
                    }
                }
            }
            fos = new FileOutputStream(tmpFile);
            // writeTo streams the message's binary protobuf encoding.
            output.writeTo(fos);
            tmpFile.renameTo(new File(importTaskPath));
        } catch (IOException e) {
            LogPrint.error("write file " + importTaskPath + " fail," + ExceptionUtils.getStackTrace(e));
            System.exit(-2);
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                LogPrint.error("close file " + importTaskPath + " fail," + ExceptionUtils.getStackTrace(e));
                System.exit(-2);
            }
        }
    }
}
