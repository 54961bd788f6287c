/*
 * Starts the tracker process. It checks for "-c <dir>" arguments and sets JDK URL connect and read
 * timeouts of 10000 ms each. It then loads SysConfig from that directory and takes an exclusive
 * file lock there, so only one daemon runs per directory. Next it starts a FileBasedJobDispatcher,
 * then a JobTracker built on it, and blocks until the dispatcher finishes. Each failure ends the
 * process with its own exit status.
 */
package com.aliyun.ossimport.tracker;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.master.job.FileBasedJobDispatcher;
import com.aliyun.ossimport.master.job.JobDispatcher;
import com.aliyun.ossimport.master.job.JobTracker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class TrackerDaemon {
	// 持有进程锁，防止文件通道被关闭或回收
	private static FileLock daemonLock = null;

	public static void main(String[] args) {
		LogPrint.info("Start Task Tracker Daemon, Args:" + args);

		// Exactly two arguments are accepted, the flag and the configuration directory; anything
		// else exits with status -1.
		if (args.length != 2 || !args[0].equals("-c")) {
			LogPrint.error("Please specify -c path_to_conf_dir");
			System.exit(-1);
		}

		// 设置连接超时时长
		System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
		// 设置读取数据超时时长
		System.setProperty("sun.net.client.defaultReadTimeout", "10000");

		// 加载配置
		SysConfig sc = new SysConfig();
		try {
			sc.load(args[1]);
		} catch (IOException e) {
			LogPrint.error("Load sys config exception", e);
			e.printStackTrace();
			System.exit(-1);
		}
		// 使用排他文件锁
		if (!tryLock(args[1])) {
			// Status 2 marks a lock already held, apart from -1 for bad arguments or config and 3
			// for a start failure.
			LogPrint.error("Another instance is running");
			// 退出程序
			System.exit(2);
		}

		// 启动JobDispatcher线程
		JobDispatcher jd = new FileBasedJobDispatcher(sc);
		// The tracker is created only after the dispatcher has started, because it is built from
		// that dispatcher.
		if (!jd.start()) {
			LogPrint.error("TaskTracker startRun failed");
			System.exit(3);
		} else {
			// 启动JobTracker线程
			JobTracker jk = new JobTracker(jd);
			if (!jk.start()) {
				LogPrint.error("TaskTracker startRun failed");
				System.exit(3);
			} else {
				// 等待JobDispatcher线程结束
				jd.join();
			}
		}
	}

	/**
	 *  检测排他锁
	 * @param workDir 工作目录
	 */
	private static boolean tryLock(String workDir) {
		// The lock file is ".TaskTrackerDaemonLock" inside the directory given with -c; on success
		// the file stays open, because closing it would drop the lock.
		RandomAccessFile raf = null;
		try {
			// 随机访问文件
			raf = new RandomAccessFile(workDir + "/.TaskTrackerDaemonLock", "rw");
		} catch (FileNotFoundException e) {
			LogPrint.error("open random access file, error: " + e);
			return false;
		}

		FileChannel channel = raf.getChannel();
		FileLock lock = null;
		try {
			// tryLock returns null when another process holds the lock, and throws if this JVM
			// already holds an overlapping one; both cases end in false.
			lock = channel.tryLock();
		} catch (Exception e) {
			LogPrint.error("try lock failed, Error: " + e);
			return false;
		} finally {
			// 仅在未获得锁时关闭文件，关闭文件会释放锁
			if (lock == null && raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (lock != null) {
			// 已经加锁成功，不用释放锁，保证进程存活前只会有一个启动此Tracker进程
			daemonLock = lock;
			return true;
		}
		// Reached only when tryLock returned null, after the finally block has already closed the
		// file.
		return false;
	}
}
