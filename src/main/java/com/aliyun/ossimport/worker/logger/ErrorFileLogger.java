/*
 * Records failures of the download, upload and check steps for each object key, and reports
 * whether any failure was recorded. close releases the output.
 */
package com.aliyun.ossimport.worker.logger;

import java.io.IOException;

public interface ErrorFileLogger {
	public void downloadFailed(String key, String message) throws IOException;
	public void uploadFailed(String key, String message)throws IOException;
	public void checkFailed(String key, String message)throws IOException;
	public boolean hasError();
	public void close();
}
