/*
 * Runs one scan job on its own thread. It takes a per-job lock, starts a fixed pool of scanner
 * threads and seeds the pool with either a root task for the source prefix or one task per saved
 * checkpoint. It then waits until every submitted task has reported completion. Completion is
 * tracked by two synchronized counters, raised by addTask and by the shared Callback handed to
 * each task, so the job ends when the two are equal. After the pool shuts down the caller's
 * callback runs, and the lock is released in finally.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class ScanExecutor extends Thread implements TaskScheduler {
	JobConfig config;
	PathHelper helper;
	Runnable callback;
	int totalTaskCount;
	int doneTaskCount;
	ExecutorService executor = null;
	
	public ScanExecutor(JobConfig config, PathHelper helper, Runnable callback) {
		totalTaskCount = 0;
		doneTaskCount = 0;
		this.config = config;
		this.helper = helper;
		this.callback = callback;
	}
	
	/**
	 * Usable only once run has created the executor. The total is raised before submitting, so a
	 * task cannot report done before it has been counted.
	 */
	@Override
	public void addTask(Runnable task) {
		onTaskStart();
		executor.submit(task);
	}
	
	synchronized void onTaskStart() {
		totalTaskCount++;
	}
	
	synchronized void onTaskDone() {
		doneTaskCount++;
	}
	
	class Callback implements Runnable {

		@Override
		public void run() {
			onTaskDone();
		}
		
	}

	@Override
	public void run() {
		ScannerLock lock = new ScannerLock(helper.getJobLockPath(config.getJobName()));
		try {
			// If the job lock cannot be taken, the thread exits without scanning.
			if (lock != null && lock.tryLock() == false) {
				return;
			}
			LogPrint.info("start job:" + config.getJobName());
			int threadCount = config.getScanThreadCount();
			executor = Executors.newFixedThreadPool(threadCount, new ThreadFactoryBuilder().setNameFormat("Scanner").build());
			FileScanner scanner = FileScannerCreator.Create(config, helper, this);
			Callback onTaskDone = new Callback();
			ArrayList<String> checkpoints = new ArrayList<String>();
			// Local sources never resume from checkpoint files and always start a fresh scan.
			if(!config.getSrcType().equals("local")){
				listCheckpoint(checkpoints);
			}
			if (checkpoints.isEmpty()) {
				LogPrint.info("init job:" + config.getJobName() + ", bucket:" + config.getSrcBucket() + ", prefix:" + config.getSrcPrefix() + ", thread:" + threadCount);
				// Multi-thread scanning is used only with more than one thread and a prefix
				// shallower than the configured depth. For example, prefix a/b/ has two slashes,
				// so with a depth of 3 it gets a multi-thread task and with a depth of 2 a
				// single-thread one.
				Runnable initTask = threadCount > 1 && StringUtils.countMatches(config.getSrcPrefix(), "/") < config.getMaxMultiThreadScanDepth()
						? scanner.createMultiThreadTask(config.getSrcPrefix(), onTaskDone) : scanner.createSingleThreadTask(config.getSrcPrefix(), onTaskDone);
				addTask(initTask);
			} else {
				for (String checkpoint : checkpoints) {
					addTask(scanner.createTaskWithCheckpoint(checkpoint, onTaskDone));
				}
			}

			// Polls every 3 seconds. The loop ends only when every task has run the onTaskDone
			// callback it was given.
			while(isFinished() == false) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					LogPrint.error("Thread.sleep InterruptedException:" + com.aliyun.ossimport.util.StringUtils.getStackTrace(e));
				}
			}
			executor.shutdown();
			LogPrint.info("all tasks finished:" + config.getJobName());
			callback.run();
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				LogPrint.error("Thread.sleep InterruptedException:" + com.aliyun.ossimport.util.StringUtils.getStackTrace(e));
			}
		} catch (Throwable e) {
			LogPrint.error("execute task fail, " + com.aliyun.ossimport.util.StringUtils.getStackTrace(e));
		} finally {
			if (lock != null) {
				lock.release();
			}
		}
	}
	
	private synchronized boolean isFinished() {
		return doneTaskCount == totalTaskCount;
	}

	private void listCheckpoint(ArrayList<String> checkpoints) {
		Path dir = Paths.get(helper.getCheckpointDir(config.getJobName(), config.getImportSince()));
		try {
			if (dir.toFile().exists()) {
				Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						String name = file.toString();
						// Only non-empty regular files ending in .cpt count as checkpoints; the
						// walk also descends into subdirectories.
						if (attrs.isRegularFile() && attrs.size() > 0 && name.endsWith(".cpt")) {
							checkpoints.add(name);
						}
						return FileVisitResult.CONTINUE;
					}
					
				});
			}
		} catch (IOException e) {
			LogPrint.error("ScanExecutor.listCheckpoint IOException:" + com.aliyun.ossimport.util.StringUtils.getStackTrace(e));
			e.printStackTrace();
			// A failure while walking the checkpoint directory ends the whole process with status
			// -1 instead of letting the scan continue.
			System.exit(-1);
		}
		LogPrint.info("list checkpoint: " + dir + ", cpt count:" + checkpoints.size());
	}
}
