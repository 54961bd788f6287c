/*
 * Reads a job's state from the directory layout under the working directory and moves failed tasks
 * back into pending for retry. Every path comes from one PathHelper. A job counts as running while
 * its directory has no done file. A task's state is the directory holding it: failed, succeed,
 * dispatched (grouped by node), pending or worker. The query methods append names to the caller's
 * vectors without clearing them, and all of them return true. retryFailedTasks changes the disk
 * and can return false part way through.
 */
package com.aliyun.ossimport.master.job;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class JobStatUtil {

    /**
     * Paths are built through a PathHelper rooted at the given working directory, and every method
     * below relies on it.
     */
    public JobStatUtil(String workingDir) {
        pathHelper = new PathHelper(workingDir);
    }

    /*
     * 未完成的任务
     */
    public boolean listJobs(Vector<String> jobNames) {
        // Adds the name of each job directory that has no done file, as found by scanRunningJobs.
        Vector<String> jobs = scanRunningJobs();
        for (String job : jobs) {
            jobNames.add(job);
        }

        return true;
    }

    /*
     * 失败的任务
     */
    public boolean getFailedTasks(String jobName, Vector<String> failedTasks) {
        // A missing failed directory yields an empty listing, so the result is simply no names.
        String tasksDir = pathHelper.getFailedTasksDir(jobName);
        Vector<File> taskDirs = listFilesInDir(tasksDir);

        for (File f : taskDirs) {
            if (f.isDirectory()) {
                String dir = f.getName();
                // Only subdirectories count. Each name is cut at the first '@' and the part before
                // it is kept, so 't7@a' gives 't7', and a name without '@' is kept whole.
                String[] parts = dir.split("@");
                failedTasks.add(parts[0]);
            }
        }

        return true;
    }

    /*
     * 成功的任务
     */
    public boolean getSucceedTasks(String jobName, Vector<String> succeedTasks) {
        String tasksDir = pathHelper.getSucceedTasksDir(jobName);
        Vector<File> taskDirs = listFilesInDir(tasksDir);

        for (File f : taskDirs) {
            if (f.isDirectory()) {
                String dir = f.getName();
                // Uses the same naming rule as the failed list: the part before the first '@'.
                String[] parts = dir.split("@");
                succeedTasks.add(parts[0]);
            }
        }

        return true;
    }

    /*
     * 已分配的任务
     */
    public boolean getDispatchedTasks(String jobName, Vector<String> dispatchedTasks) {
        File dispatchedDir = new File(pathHelper.getDispatchedDir(jobName));

        // Dispatched tasks sit one level deeper, in one subdirectory per node. Every entry inside
        // a node directory is reported by its full name, with no '@' trimming and no directory
        // check.
        Vector<File> dispatchedNodeDirs = listFilesInDir(dispatchedDir.getAbsolutePath());
        if (dispatchedNodeDirs != null) {
            for (File nodeDir : dispatchedNodeDirs) {
                Vector<File> tasks = listFilesInDir(nodeDir.getAbsolutePath());
                for (File taskDir : tasks) {
                    dispatchedTasks.add(taskDir.getName());
                }
            }
        }

        return true;
    }

    /*
     * 未分配的任务
     */
    public boolean getPendingTasks(String jobName, Vector<String> pendingTasks) {
        String tasksDir = pathHelper.getPendingTasksDir(jobName);
        Vector<File> taskDirs = listFilesInDir(tasksDir);

        for (File tmp : taskDirs) {
            if (tmp.isDirectory()) {
                // Pending task names are reported unchanged, with no '@' trimming.
                pendingTasks.add(tmp.getName());
            }
        }

        return true;
    }

    /*
     * 执行中的任务
     */
    public boolean getRunningTasks(String jobName, Vector<String> runningTasks, Vector<String> progress) {
        String tasksDir = pathHelper.getWorkerTasksDir(jobName);
        Vector<File> taskDirs = listFilesInDir(tasksDir);

        for (File tmp : taskDirs) {
            if (!tmp.isDirectory()) {
                continue;
            }

            String progressFile = tmp.getAbsolutePath() + "/PROGRESS";
            // A missing or empty PROGRESS file skips the task, so readLine sees at least one
            // character and returns a line rather than null.
            if (new File(progressFile).exists() && new File(progressFile).length() > 0) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(progressFile);
                    BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String p = bf.readLine();
                    bf.close();

                    // progress and runningTasks grow together, so index i in one matches index i
                    // in the other. An I/O failure before these adds leaves both vectors
                    // untouched.
                    progress.add(p);
                    runningTasks.add(tmp.getName());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return true;
    }

    /*
     * 重试失败的任务
     */
    public boolean retryFailedTasks(String jobName) {
        String tasksDir = pathHelper.getFailedTasksDir(jobName);
        Vector<File> taskDirs = listFilesInDir(tasksDir);

        // Failed task directories are handled in listing order. A false return stops the loop,
        // leaving directories already moved in pending and the rest still in failed.
        for (File f : taskDirs) {
            if (f.isDirectory()) {
                String dir = f.getName();
                String[] parts = dir.split("@");

                // This listing is taken once and reused below, so later checks see the files that
                // existed before any deletion or rename.
                Vector<File> filesInDir = listFilesInDir(f.getAbsolutePath());

                boolean isReTask = false;
                for (File tmp : filesInDir) {
                    if (tmp.getName().equals("reTask")) {
                        isReTask = true;
                        break;
                    }
                }

                // When a reTask file exists, every other file is deleted and reTask is renamed to
                // TASK. Without one, every file except TASK is deleted.
                if (isReTask) {
                    for (File tmp : filesInDir) {
                        if (!tmp.getName().equals("reTask")) {
                            tmp.delete();
                        }
                    }

                    File tmpFile = new File(pathHelper.getFailedReTask(jobName, dir));
                    if (!tmpFile.exists()) {
                        LogPrint.warn("reTask File is not exists:" + f.getAbsolutePath());
                        return false;
                    }
                    File taskFile = new File(pathHelper.getFailedTask(jobName, dir));
                    // The result of renameTo is not read. Success is judged by whether the TASK
                    // path exists afterwards.
                    tmpFile.renameTo(taskFile);
                    if (!taskFile.exists()) {
                        LogPrint.warn("rename TASK File failed:" + f.getAbsolutePath());
                        return false;
                    }
                } else {
                    for (File tmp : filesInDir) {
                        if (!tmp.getName().equals("TASK")) {
                            tmp.delete();
                        }
                    }
                }

                // The check scans the listing captured before the deletions and rename, not the
                // directory as it now stands.
                boolean isTaskFile = false;
                for (File tmp : filesInDir) {
                    if (tmp.getName().equals("TASK")) {
                        isTaskFile = true;
                        break;
                    }
                }
                if (!isTaskFile) {
                    LogPrint.warn("TASK File is not exist:" + f.getAbsolutePath());
                    return false;
                }

                // split takes a regex, and the part before the first '.retry' match is the base
                // name, so 't7.retry_123' gives 't7'. The directory then moves to pending as
                // 't7.retry_' plus the current milliseconds, keeping one suffix rather than piling
                // them up.
                String taskName = parts[0].split(".retry")[0];
                LogPrint.info("retry tasks:" + taskName);
                f.renameTo(new File(pathHelper.getPendingTaskDir(jobName, taskName + ".retry_" + System.currentTimeMillis())));
            }
        }

        return true;
    }

    private Vector<String> scanRunningJobs() {
        String jobsDir = pathHelper.getJobsDir();

        Vector<File> jobDirs = listFilesInDir(jobsDir);

        Vector<String> runningJobs = new Vector<String>();
        // Plain files in the jobs directory are ignored. Only directories are tested for a done
        // file.
        for (File tmp : jobDirs) {
            if (tmp.isDirectory()) {
                String jobDoneFilePath = pathHelper.getJobDoneFilePath(tmp.getName());
                File jobDoneFile = new File(jobDoneFilePath);
                if (jobDoneFile.exists()) {
                    LogPrint.info("Skip done job:" + tmp.getName());
                } else {
                    runningJobs.add(tmp.getName());
                }
            }
        }

        return runningJobs;
    }

    /**
     * Returns false while any descriptor file in the job queue names this job, and true once none
     * does, including when the queue directory is missing or empty. Descriptors that fail to load
     * are skipped.
     */
    public boolean scanFinished(String jobName) {
        String path = pathHelper.getJobQueuePath();
        Vector<File> jobDescs = listFilesInDir(path);
        for (File file : jobDescs) {
            if (file.isDirectory()) {
                continue;
            }

            JobConfig config = new JobConfig();
            try {
                config.load(file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }

            if (!config.getJobName().equals(jobName)) {
                continue;
            }

            return false;
        }

        return true;
    }

    private Vector<File> listFilesInDir(String dir) {
        Vector<File> files = new Vector<File>();
        File directory = new File(dir);
        // A missing path yields an empty vector. A path that is a plain file is logged as an error
        // and also yields an empty vector, so callers can loop over the result without checks.
        if (!directory.exists()) {
            return files;
        }

        if (directory.isDirectory()) {
            File[] tmpFiles = directory.listFiles();
            for (File tmpFile : tmpFiles) {
                files.add(tmpFile);
            }
        } else {
            LogPrint.error("List files is not a directory : " + dir);
        }

        return files;
    }

    private PathHelper pathHelper;
}
