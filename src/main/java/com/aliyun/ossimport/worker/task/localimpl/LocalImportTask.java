/*
 * Uploads every path of a local task, then audits the results, and when anything fails it writes a
 * reset task listing the failed files. run sends each path through uploadWithRetry and records
 * failures in failedFiles as full local paths. It then reuses the same PathReader for audit
 * through LocalAuditTask.checkWithRetry. If the task did not fully succeed, SingleThreadVisitor
 * walks the prefix directory, and add feeds matching files into a ReSetTaskBuilder that is stored
 * under the task root. Status moves PENDING, RUNNING, CHECKING, then COMPLETED, FAILED or ABORT.
 */
package com.aliyun.ossimport.worker.task.localimpl;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.master.filter.Filter;
import com.aliyun.ossimport.master.filter.FilterGroup;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.downloader.Downloader;
import com.aliyun.ossimport.worker.logger.ErrorFileLogger;
import com.aliyun.ossimport.worker.progress.Progress;
import com.aliyun.ossimport.worker.task.PathReader;
import com.aliyun.ossimport.worker.task.ReSetTaskBuilder;
import com.aliyun.ossimport.worker.task.ReSetTaskUtils;
import com.aliyun.ossimport.worker.task.Task;
import com.aliyun.ossimport.worker.task.TaskInfo;
import com.aliyun.ossimport.worker.task.TaskStatus;
import com.aliyun.ossimport.worker.task.TaskStatusManager;
import com.aliyun.ossimport.worker.uploader.Uploader;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LocalImportTask extends Task {
	
	/**
	 * Only the exact value "true" for the without_check system property makes audit skip all
	 * checks and report success.
	 */
	private static boolean withoutCheck = System.getProperty("without_check","false").equals("true");
    private TaskStatusManager statManager;
    private TaskInfo taskInfo;
    private long lastPrintProgressTime = 0;
    /**
     * Full local paths of files whose upload or audit failed: the prefix plus the relative path,
     * with '/' turned into the platform separator. The directory walk looks names up here.
     */
    private Set<String> failedFiles = new HashSet<String>(); 
    /**
     * Created by the first add call and cleared after it is stored, so it stays null when no file
     * was added.
     */
    private ReSetTaskBuilder builder=null;
  

    private Protocol.TaskConfig taskConfig;
    class SingleThreadVisitor extends SimpleFileVisitor<Path> {
    
		@Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			// The walk yields names built from the prefix directory, so a name matches a
			// failedFiles entry only when prefix plus relative path spells the same string.
			String name=file.toString();
		
			// A file is added only if the FilterGroup's filter returns false for it and it is in
			// failedFiles; a null filter adds nothing.
			if (filter!=null&&!filter.filter(name, attrs)&& failedFiles.contains(name))
				add(name, attrs.size());
	    return FileVisitResult.CONTINUE;      
        
    }

		// A file or folder that cannot be read is passed over, so the walk goes on.
		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exc) {
			return FileVisitResult.CONTINUE;
		}
}

	private Filter filter;
    public LocalImportTask(TaskStatusManager statManager, TaskInfo taskInfo) {
        this.statManager = statManager;
        this.taskInfo = taskInfo;
        statManager.setTaskStatus(getTaskId(), TaskStatus.PENDING);
    }

    public String getTaskId() {
        return taskInfo.getTaskId();
    }

    /**
     * Waits a fixed 100 ms whatever the attempt number; an interrupt is printed and ends the wait
     * early.
     */
    private void sleepBeforeRetry(int attempt) {
        long time=100;
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    private void onFail(String path) {
    	failedFiles.add(path);
    }
    private void onSucc(String path) {
    	
    }
    /**
     * Tries the upload up to retry times and returns true on the first success. A false result
     * sleeps before the next try. An exception is rethrown only when the config says workers abort
     * on uncaught exceptions; otherwise it is logged and the next try starts without sleeping.
     * With retry 3 and three false results, uploadFailed is logged once and false is returned;
     * retry 0 fails without any upload.
     */
    private boolean uploadWithRetry(Uploader uploader, Downloader downloader, String path, int retry
            , ErrorFileLogger logger) throws IOException {
        for (int i = 0; i < retry; i ++) {
            try {
                if (uploader.upload(downloader, path)) {
                    return true;
                }
                LogPrint.info("upload " + path + " failed! retry:" + i);
                sleepBeforeRetry(i);
            } catch (Exception e) {
                if (GlobalConfig.isWorkerAbortWhenUncatchedException()) {
                    throw e;
                }
                e.printStackTrace();
                LogPrint.error("upload " + path + " Unknow exception! Msg:" + e);
            }
        }
        LogPrint.error("upload " + path + " failed after all retry!");
        logger.uploadFailed(path,"");
        return false;
    }

    /**
     * Rewinds the shared PathReader and checks every path again, passing the task's last-modify
     * time so newer sources are not compared. Failed paths go into failedFiles in the same
     * full-path form that onFail uses.
     */
    private boolean audit(String prefix,TaskInfo taskInfo) throws IOException {
    	if (withoutCheck)
    		return true;
        boolean allSuc = true;
        taskInfo.getPathReader().reset();
        String path = null;
        while ((path = taskInfo.getPathReader().getNextPath()) != null) {
            boolean passed=LocalAuditTask.checkWithRetry(taskInfo.getUploader(), taskInfo.getDownloader(), path, GlobalConfig.getDefaultRetry(), taskInfo.getAuditLogger(),taskInfo.getLastModify());
            if (!passed) {
            	 failedFiles.add((prefix+path).replace('/',File.separatorChar));
            }
            allSuc &=passed;
        }
        return allSuc;
    }

    
    @Override
    public void run() {
        statManager.setTaskStatus(getTaskId(), TaskStatus.RUNNING);
        Downloader downloader = taskInfo.getDownloader();
        Uploader uploader = taskInfo.getUploader();
        ErrorFileLogger errorLogger = taskInfo.getErrorLogger();
        ErrorFileLogger auditLogger = taskInfo.getAuditLogger();
      
        PathReader pathReader = taskInfo.getPathReader();
        Progress progress = taskInfo.getProgress();

        // Errors already in the error log make the task end as FAILED.
        boolean allSuc = !errorLogger.hasError();
        taskConfig=taskInfo.getTaskConfig();
        String prefix=taskConfig.getLocalConfig().getPrefix();
    		
        try {
            String path = null;
            while ((path = pathReader.getNextPath()) != null) {
                boolean suc = uploadWithRetry(uploader, downloader, path,
                		GlobalConfig.getDefaultRetry(), errorLogger);
                allSuc &= suc;
                // Failures are stored as full local paths: prefix "/data/" and path "a/b.txt" give
                // "/data/a/b.txt", and on Windows the slashes become backslashes.
                if (suc) onSucc(path);
                else onFail((prefix+path).replace('/',File.separatorChar));
              
                // The uploader is asked for the size even after a failed upload; a null answer
                // counts the file but adds no bytes.
                Long fileSize = uploader.getSize(path);
                progress.addCount(1);
                if (fileSize != null) {
                    progress.addSize(fileSize);
                }
                long ts = new Date().getTime();
                if (lastPrintProgressTime + GlobalConfig.getPrintProgressInterval() <  ts) {
                    progress.Print();
                    lastPrintProgressTime = ts;
                }
            }
            progress.Print();
            statManager.setTaskStatus(getTaskId(), TaskStatus.CHECKING);
            // audit must run here, before the finally block closes the path reader that it
            // rewinds.
            allSuc&=audit(prefix,taskInfo);
        } catch (Exception e) {
            e.printStackTrace();
            LogPrint.error("Task:" + getTaskId() + "Failed! Exception:" + e);
            statManager.setTaskStatus(getTaskId(), TaskStatus.ABORT);
            return;
        }
        finally {
        	// Closes both loggers and the reader on success and on abort, so the directory walk
        	// below runs after they are closed.
        	if (errorLogger != null) {
             errorLogger.close();
             errorLogger = null;
         }

         if (auditLogger != null) {
             auditLogger.close();
             auditLogger = null;
         }

         if (pathReader != null) {
             pathReader.close();
             pathReader = null;
         }
        }
       
        // Builds a reset task only when something failed. The walk starts at the prefix directory
        // and is skipped with a log line if that directory does not exist.
        if (!allSuc) {
        filter=new FilterGroup();
        Path dir=Paths.get(taskConfig.getLocalConfig().getPrefix());
        try {
        	   FileVisitor<Path> visitor=new SingleThreadVisitor();
        	   if (dir.toFile().exists()) 
        		   Files.walkFileTree(dir, visitor);
        	   else LogPrint.info(dir+" not exist");
           
        } catch (IOException e) {
    	e.printStackTrace();
    	  // Any other failure during the walk ends the whole worker process, not just this task.
    	  System.exit(-1);
        }
        catch (Exception e) {
        	e.printStackTrace();
      	  System.exit(-1);
          }
       
        // Stored under the task root only when at least one file was added.
        if (builder!=null){
        	ReSetTaskUtils.store(builder.build(), taskInfo.getTaskRoot());
        	builder=null;
        }
        }
        
        
        // The status depends only on allSuc; storing a reset task does not change it.
        TaskStatus status = allSuc? TaskStatus.COMPLETED : TaskStatus.FAILED;
        statManager.setTaskStatus(getTaskId(), status);
    }
	/**
	 * Turns platform separators back into '/' before adding, the reverse of the conversion in
	 * onFail and audit.
	 */
	void add(String name, long size) {
		if (builder == null)
			builder = new ReSetTaskBuilder(taskConfig);
		name = name.replace(File.separatorChar, '/');
		builder.add(name, size);
	
		
	}
}
