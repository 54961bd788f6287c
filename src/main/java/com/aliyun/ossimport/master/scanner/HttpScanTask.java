/*
 * Reads a list file of HTTP objects line by line and groups consecutive lines with the same domain
 * into import tasks, which it stores in the job's pending tasks directory. Each line is split on
 * runs of spaces or tabs into columns, and the configured columns give the domain and the relative
 * path. The checkpoint field counts lines already consumed: run() skips that many lines and calls
 * add() for each new line, and add() writes the count to a checkpoint file whenever it stores a
 * task, so a restarted scan resumes after the last stored task. At end of file the leftover task
 * is stored and the callback runs once.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.codec.MD5;
import com.aliyun.ossimport.master.task.ImportTaskBuilder;
import com.aliyun.ossimport.master.task.ImportTaskUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

class HttpScanTask implements Runnable{
    /**
     * Number of list-file lines already covered by stored tasks; run() skips this many lines, then
     * advances it once per line read.
     */
    private long checkpoint = 0;
    private JobConfig config = null;
    private PathHelper helper = null;
    private Runnable callback = null;


    public HttpScanTask(long checkpoint, JobConfig config, PathHelper helper, Runnable callback) {
        this.checkpoint = checkpoint;
        this.config = config;
        this.helper = helper;
        this.callback = callback;
    }

    /**
     * Task names join the MD5 of the builder's last object with the current time in milliseconds,
     * so two tasks ending on the same object differ unless they are stored in the same
     * millisecond.
     */
    String getImportTaskPath(ImportTaskBuilder builder) {
        String taskId = MD5.digest(builder.getLastObj()) + "_" + System.currentTimeMillis();
        String tasksDir = this.helper.getPendingTasksDir(this.config.getJobName());
        return this.helper.getTaskDescPath(tasksDir, taskId);
    }

    void saveCheckpoint(long lines) {
        // The checkpoint path uses the digest of an empty prefix, so there is one checkpoint file
        // per job and import-since value; HttpScanner reads the number back from its first line.
        String path = helper.getCheckpointPath(config.getJobName(), config.getImportSince(), MD5.digest(""));
        File file = new File(path);
        FileOutputStream out = null;
        try {
            // Parent directories are created before writing, and an IOException is only logged, so
            // the scan goes on.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write((String.valueOf(lines) + '\n').getBytes());
            out.flush();
        } catch (IOException e) {
            LogPrint.error("save path:" + path + " checkpoint exception, Exception:" + e);
            e.printStackTrace();
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out = null;
            }
        }
    }

    /**
     * builder and lastDomain persist across add() calls: builder collects names for one domain,
     * and lastDomain is the domain it was created with.
     */
    private ImportTaskBuilder builder = null;
    private String lastDomain = null;
    void add(String domain, String name) {
        // A domain change stores the open task first, because a task holds a single domain in its
        // HttpConfig; the checkpoint saved here equals the current line's index, so this line is
        // read again after a restart.
        if(lastDomain != null && lastDomain.equals(domain) == false && builder != null) {
            ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
            saveCheckpoint(checkpoint);
            builder = null;
        }

        if(builder == null) {
            builder = new ImportTaskBuilder(config);
            builder.setPrefix("");
            // The prefix is empty and the domain, already ending with the separator, goes into the
            // HttpConfig, so each added name is only the relative path.
            builder.getBuilder().setHttpConfig(Protocol.HttpConfig.newBuilder().setDomain(domain));
            lastDomain = domain;
        }

        // The size is 0 because the list file gives no sizes.
        builder.add(name, 0);
        // The saved value counts the current line, which the stored task holds, so a restart goes
        // on after it; run() increments the count for it afterwards.
        if(builder.isEnough()) {
            ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
            saveCheckpoint(checkpoint + 1);
            builder = null;
        }
    }

    public void run() {
        String filePath = config.getHttpListFilePath();
        String separator = config.getHttpSeparator();
        // The columns are 1-based in the config; subtracting 1 gives array indexes, e.g. column 1
        // becomes tmp[0].
        int domainIndex = config.getHttpPrefixColumn()-1;
        int pathIndex = config.getRelativePathColumn()-1;
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(filePath));
            String line = null;
            for(long index = 0; (line = br.readLine()) != null; ++index) {
                // Lines before the checkpoint were already packed into tasks and stored on an
                // earlier run.
                if (index < checkpoint) {
                    continue;
                }
                // Only a first line starting with "id" is treated as the header and skipped.
                if (index == 0 && line.startsWith("id")) { //ignore header line
                    // The header counts toward the checkpoint, so a resumed run skips it by index.
                    checkpoint++;
                    continue;
                }
                // Tabs become spaces and the line is split on one or more spaces, e.g. "a.com
                // img/1.jpg" gives [a.com, img/1.jpg]; a line with leading whitespace yields an
                // empty first column.
                line = line.replace('\t', ' ');
                String[] tmp = line.split(" +");
                // Lines with too few columns are logged unless blank, and they are still counted
                // so they are not read again.
                if(tmp.length > domainIndex && tmp.length > pathIndex) {
                    add(tmp[domainIndex] + separator, tmp[pathIndex]);
                } else if (!line.replace(" ", "").equals("")) {
                    LogPrint.info("Unkow http list file format, filePath:" + filePath + " errorLine:" + line);
                }
                checkpoint++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while reading ends the whole process with status -1.
            System.exit(-1);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Stores the last partial task; checkpoint now equals the number of lines read, so a
        // restart skips the whole file.
        if(builder != null) {
            ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
            saveCheckpoint(checkpoint);
            builder = null;
        }

        // The callback runs once and is cleared, so a second run() would not repeat it.
        if (callback != null) {
            callback.run();
            callback = null;
        }

        LogPrint.info("http scan done:" + filePath);
    }
}
