/*
 * Holds one scan task's listing position and running totals, and writes them to or reads them from
 * a Java properties file. Listers read the prefix, delimiter and marker, and after each page they
 * update the marker, the finished flag and the totals. saveCheckpoint writes the current values to
 * checkpointPath; loadCheckpoint restores them and adopts the path. Marker and prefix are
 * Base64-encoded in the file, and the other values are stored as plain text.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.master.codec.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 保存和恢复scanner的当前状态
 *
 */
public class CheckpointHelper {

    /**
     * Byte total and object count of kept files; both grow only through addSize.
     */
    long totalSize = 0;
    long totalCount = 0;
    String prefix = "";
    String marker = "";
    /**
     * Empty for flat listings; CloudScanner sets "/" for multi-thread tasks.
     */
    String delimiter = "";
    boolean isMultiThread = false;
    boolean isFinished = false;
    /**
     * Stays null until it is set or until a checkpoint file is loaded.
     */
    String checkpointPath;

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void setCheckpointPath(String path) {
        this.checkpointPath = path;
    }

    public void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public void setMultiThread(boolean isMultiThread) {
        this.isMultiThread = isMultiThread;
    }

    /**
     * Each call counts one file: addSize(100) then addSize(50) give totalSize 150 and totalCount
     * 2.
     */
    public void addSize(long size) {
        totalSize += size;
        totalCount++;
    }

    public void saveCheckpoint() {
        LogPrint.info("scan task save checkpoint: " + this.toString() + ", path:" + checkpointPath);

        Properties p = new Properties();
        // Marker and prefix are Base64-encoded here and decoded by loadCheckpoint; the delimiter
        // is written as is.
        p.setProperty("marker", Base64.encode(marker));
        p.setProperty("prefix", Base64.encode(prefix));
        p.setProperty("delimiter", delimiter);
        p.setProperty("isFinished", String.valueOf(isFinished));
        p.setProperty("isMultiThread", String.valueOf(isMultiThread));
        p.setProperty("totalSize", String.valueOf(totalSize));
        p.setProperty("totalCount", String.valueOf(totalCount));

        try {
            File file = new File(checkpointPath);
            // Missing parent directories are created before the first write; if that fails,
            // opening the stream throws and is handled below.
            if (!file.exists()) {
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
            }
            FileOutputStream fos = new FileOutputStream(checkpointPath);
            try {
                p.store(fos, "");
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            LogPrint.error("take checkpoint error, " + ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * If no file exists at the path, every field keeps its current value and checkpointPath is not
     * set.
     */
    public void loadCheckpoint(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(path);

                Properties p = new Properties();
                p.load(fis);

                // Reads back the same keys that saveCheckpoint writes.
                prefix = Base64.decode(p.getProperty("prefix"));
                marker = Base64.decode(p.getProperty("marker"));
                delimiter = p.getProperty("delimiter");
                isFinished = Boolean.parseBoolean(p.getProperty("isFinished"));
                isMultiThread = Boolean.parseBoolean(p.getProperty("isMultiThread"));
                totalCount = Long.parseLong(p.getProperty("totalCount"));
                totalSize = Long.parseLong(p.getProperty("totalSize"));
                fis.close();

                // The path is adopted only after a successful load, so a later save overwrites the
                // same file.
                checkpointPath = path;
            }
        } catch (IOException e) {
            LogPrint.error("load checkpoint error, " + ExceptionUtils.getStackTrace(e));
            System.exit(-1);
        }
        LogPrint.info("scan task load checkpoint: " + this.toString());
    }

    public String getDelimiter() {
        return delimiter;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMarker() {
        return marker;
    }

    public boolean isMultiThread() {
        return isMultiThread;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public String getCheckpointPath() {
        return checkpointPath;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[totalSize=");
        builder.append(totalSize);
        builder.append(", totalCount=");
        builder.append(totalCount);
        builder.append(", prefix=");
        builder.append(prefix);
        builder.append(", marker=");
        builder.append(marker);
        builder.append(", delimiter=");
        builder.append(delimiter);
        builder.append(", isFinished=");
        builder.append(isFinished);
        builder.append("]");
        return builder.toString();
    }
}
