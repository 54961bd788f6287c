/*
 * Takes an exclusive lock on a ".FileLock" file in a work directory, creating the directory if
 * needed. The lock is kept in a static field until releaseLock frees it and closes its channel.
 */
package com.aliyun.ossimport.util;

import com.aliyun.ossimport.common.LogPrint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.commons.io.IOUtils;

public class FileLockUtil {

	private static FileLock lock = null;
	
	public static boolean tryGetLock(String workDir) {
		RandomAccessFile raf;
		try {
			// A trailing separator is added, so "dir" and "dir/" both give "dir/.FileLock".
			if(!workDir.endsWith(System.getProperty("file.separator"))) {
				workDir = workDir + System.getProperty("file.separator");
			}
			new File(workDir).mkdirs();
			raf = new RandomAccessFile(workDir +  ".FileLock", "rw");
		} catch (FileNotFoundException e) {
			LogPrint.error("获取随机文件失败, Error: " + e);
			return false;
		}
		FileChannel channel = raf.getChannel();
		
		try {
			lock = channel.tryLock();
		} catch (IOException e) {
			LogPrint.error("获取文件锁失败, Error: " + e);
			IOUtils.closeQuietly(raf);
			return false;
		}

		// A null lock means another process holds it; the file is closed so its handle is not left
		// open.
		if (lock != null) {
			return true;
		} 
		IOUtils.closeQuietly(raf);
		return false;
	}
	
	public static void releaseLock() {
		if(lock != null) {
			try {
				// The lock is released before its channel is closed.
				lock.release();
				lock.channel().close();
			} catch (IOException e) {
				LogPrint.warn("释放文件锁失败, Error: " + e);
			}
		}
	}
	
}
