/*
 * Guards a path against concurrent scanning by holding an exclusive OS lock on a lock file.
 * tryLock creates missing parent directories, opens the file read-write and tries a non-blocking
 * lock on its channel, closing the file again when no lock is obtained. A held lock and its open
 * file stay in the fields until release frees both, so each successful tryLock needs a matching
 * release.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.commons.lang3.exception.ExceptionUtils;

// 基于文件锁的扫描锁，确保一个路径同时只能被一个进程扫描
public class ScannerLock {
	FileLock lock = null;
	RandomAccessFile raf = null;
	String path;
	public ScannerLock(String path) {
		this.path = path;
	}
	
	// 尝试锁定，锁定失败时关闭打开的文件
	public boolean tryLock() {
	    boolean ret = false;
	    raf = null;
	   
	    try {
	    	File file = new File(path);
	    	if (!file.exists()) {
	    		File parent = file.getParentFile();
	    		parent.mkdirs();
	    	}
	    	raf = new RandomAccessFile(path, "rw");
    	} catch (FileNotFoundException e) {
    		LogPrint.error("create raf " + path + " fail:" + ExceptionUtils.getStackTrace(e));
    		return ret;
    	}
	    
	    try {
	    	// tryLock returns null without throwing when another process holds the lock, which the
	    	// null check below treats as failure.
	    	lock = raf.getChannel().tryLock();
	    } catch (IOException e1) {
	    	LogPrint.error("try lock " + path + " fail,"  + ExceptionUtils.getStackTrace(e1));
	    } catch (OverlappingFileLockException e) {
	    	// 本进程已持有该锁，视为锁定失败
	    }
	    
	    if (lock == null) {
	    	if (raf != null) {
	    		try {
					raf.close();
					raf = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	LogPrint.debug("try lock " + path + " fail");
	    } else {
	    	ret = true;
	    	LogPrint.info("try lock " + path + " succeed");
	    }
	    
	    return ret;
	}

	/**
	 * Does nothing and returns true when no lock is held; returns false only if releasing or
	 * closing throws.
	 */
	public boolean release() {
		LogPrint.debug("release lock "  + path);
		boolean ret = true;
		if (lock != null) {
			try {
				lock.release();
				raf.getChannel().close();
				raf.close();
				lock = null;
				raf = null;
			} catch (IOException e) {
				LogPrint.debug("release lock " + path + " fail, " + ExceptionUtils.getStackTrace(e));
				ret = false;
			}
		}
		LogPrint.debug("release lock " + path + " ret: " + ret);
		return ret;
	}

	/**
	 * Manual check: with the first lock held, each later attempt in the same JVM hits
	 * OverlappingFileLockException and fails.
	 */
	public static void main(String[] args) {
		ScannerLock l = new  ScannerLock("c:/1.lock");
		l.tryLock();
		for (int i = 0; i < 1000000; i++) {
			ScannerLock lock = new  ScannerLock("c:/1.lock");
			System.out.println(i);
			lock.tryLock();
			lock.release();
		}

	}

}
