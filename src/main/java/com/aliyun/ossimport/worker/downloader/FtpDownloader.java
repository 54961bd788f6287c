/*
 * Implements the downloader interface with methods that all return null and do no I/O. The config
 * passed to the constructor is not stored.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.data.Data;

public class FtpDownloader implements Downloader {

    public FtpDownloader(Protocol.FtpConfig config) {
    }
    
	@Override
	public Long getSize(String cloudRelativePath) {
		return null;
	}

	@Override
	public Long getLastModifyTime(String relativePath) {
		return null;
	}

	@Override
	public ObjectMetadata getMeta(String relativePath) {
		return null;
	}

	@Override
	public Data getData(String cloudRelativePath) {
		return null;
	}
	
	@Override
	public Data getData(String cloudRelativePath, long start, long end) {
		return null;
	}
}
