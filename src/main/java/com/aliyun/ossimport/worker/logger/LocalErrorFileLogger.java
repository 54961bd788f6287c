/*
 * Appends timestamped failure lines to a local file and echoes each one to standard output. The
 * file is opened in append mode once, in the constructor, and kept open until close. Each record
 * is flushed at once. hasError checks the file's length on disk, so lines left by an earlier run
 * in the same file also count as errors.
 */
package com.aliyun.ossimport.worker.logger;

import com.aliyun.ossimport.common.LogPrint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalErrorFileLogger implements ErrorFileLogger{
	private File logFile = null;
	private FileOutputStream outputStream;
	private DateFormat dateFormat = null;
	
	/**
	 * If creating or opening the file fails, the whole process ends with status -1 instead of
	 * returning a logger without a stream.
	 */
	public LocalErrorFileLogger(File logFile){
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.logFile = logFile;
		try{
			if(!logFile.exists()){
				logFile.createNewFile();
			}
			outputStream = new FileOutputStream(logFile, true);
		}catch(IOException e){
			e.printStackTrace();
			LogPrint.error("Create LocalErrorFileLogger exception:" + e);
			System.exit(-1);
		}
	}
	
	/**
	 * close sets the stream to null after closing it, so the fallback from finalize does nothing
	 * if close was already called.
	 */
	protected void finalize(){
	    close();
	}
	
	public void downloadFailed(String key, String message) throws IOException {
		String log = this.dateFormat.format(new Date()) + " DownloadFailed " + key + " Detail:" + message;
		System.out.println(log);
		Store(log);
	}

    public void uploadFailed(String key, String message)throws IOException {
    	String log = this.dateFormat.format(new Date()) + " UploadFailed " + key + " Detail:" + message;
    	System.out.println(log);
    	Store(log);
	}
    
    public void checkFailed(String key, String message)throws IOException {
		String log = this.dateFormat.format(new Date()) + " CheckFailed " + key + " Detail:" + message;
		System.out.println(log);
		Store(log);
	}

	/**
	 * Looks at the file's size on disk, not at whether this instance wrote anything.
	 */
	public boolean hasError() {
		if((this.logFile != null) && (this.logFile.length() != 0)){
			return true;
		}
		return false;
	}

	@Override
	public void close() {
		 if (outputStream != null) {
	            try {
	            	outputStream.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            outputStream = null;
	        }
	}
	
	/**
	 * Must not be called after close, because the stream is then null and the write throws a
	 * NullPointerException. getBytes uses the platform default charset.
	 */
	private void Store(String log) throws IOException{
		log += '\n';
		this.outputStream.write(log.getBytes());
		this.outputStream.flush();
	}
}
