/*
 * Tracks transferred bytes and object counts against their totals in memory, and renders them as
 * "size/totalSize count/totalCount". Print writes that line to the console and rewrites the
 * progress file from scratch, so the file holds only the latest line. parseSize and parseCount
 * read the two numerators back out of such a line, for example so that saved progress can be
 * restored.
 */
package com.aliyun.ossimport.worker.progress;

import com.aliyun.ossimport.common.LogPrint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalProgress implements Progress{
	private long size;
	private long totalSize;
	private long count;
	private long totalCount;
	private File logFile;
	
	/**
	 * Creates the progress file if it is missing. Its existing content is not read here, so
	 * counters start at zero until set.
	 */
	public LocalProgress(long totalSize, long totalCount, String logFileName)throws IOException{
		this.size = 0;
		this.totalSize = 0;
		this.count = 0;
		this.totalCount = 0;
		this.totalSize = totalSize;
		this.totalCount = totalCount;
		this.logFile = new File(logFileName);
		if(!this.logFile.exists()){
			this.logFile.createNewFile();
		}
	}
	
	/**
	 * Takes the text before the first slash. For example, "300/1000 2/5" gives 300. An empty
	 * string gives 0, and a non-numeric prefix gives 0 after logging an error.
	 */
	public static long parseSize(String str){
		long size = 0;
		if(str.isEmpty() == true){
			return size;
		}
		String []strs = str.split("/");
		if(strs.length > 0){
			try{
				size = Long.valueOf(strs[0]);
			}catch (NumberFormatException e) {
				LogPrint.error(new StringBuffer("LocalProgress parse size failed, string:").append(str).toString());
			}
		}
		return size;
	}
	
	public static long parseCount(String str){
		long count = 0;
		if(str.isEmpty() == true){
			return count;
		}
		// Takes the second space-separated field and then the part before its slash. For example,
		// "300/1000 2/5" becomes "2/5" and gives 2. A line with no space gives 0.
		String []strs = str.split(" ");
		if(strs.length > 1){
			String cnts = strs[1];
			strs = cnts.split("/");
			if(strs.length > 0){
				try{
					count = Long.valueOf(strs[0]);
				}catch (NumberFormatException e) {
					LogPrint.error(new StringBuffer("LocalProgress parse size failed, string:").append(str).toString());
				}
			}
		}
		return count;
	}
	
	@Override
	public void addSize(long size) {
		this.size += size;		
	}
	
	@Override
	public void setSize(long size) {
		this.size = size;
	}
	
	@Override
	public long getSize() {
		return this.size;
	}
	
	@Override
	public void setTotalSize(long size) {
		this.totalSize = size;
	}
	
	@Override
	public long getTotalSize() {
		return this.totalSize;
	}
	
	@Override
	public void addCount(long count) {
		this.count += count;
	}
	
	@Override
	public void setCount(long count) {
		this.count = count;
	}
	
	@Override
	public long getCount() {
		return this.count;
	}
	
	@Override
	public void setTotalCount(long count) {
		this.totalCount = count;
	}
	
	@Override
	public long getTotalCount() {
		return this.totalCount;
	}
	
	@Override
	public void Print(){
		String str = String.valueOf(this.size) + "/" + String.valueOf(this.totalSize) + " " + 
				this.count + "/" + this.totalCount;
		// The console line is padded to 40 characters so that a shorter line fully overwrites a
		// longer earlier one before the carriage return moves back to the line start.
		System.out.printf("%-40s\r", str);
		FileOutputStream outputStream = null;
		try {
			// Opening without append truncates the file, so it always holds exactly one line.
			outputStream = new FileOutputStream(this.logFile);
			str +='\n';
			outputStream.write(str.getBytes());
			outputStream.flush();
		} catch(IOException e){
			// Write failures are logged and swallowed, so progress reporting never stops the
			// caller.
			LogPrint.error("print progress excpetion:" + e);
			e.printStackTrace();
		} finally {
			if(outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				outputStream = null;
			}
		}
	}
}
