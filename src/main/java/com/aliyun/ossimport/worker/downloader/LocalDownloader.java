/*
 * Serves files from the local filesystem, where the configured prefix plus the relative path makes
 * the file path. Every method resolves its file through getRealFile. When the allow_symbolicLink
 * system property is "true", a symbolic link is replaced by its resolved target. Size and
 * modification time log and return null when the file does not exist. Metadata and content are
 * built from the File by MetaBuilder and DataBuilder.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LocalDownloader implements Downloader {
	
	private Protocol.LocalConfig config = null;
	
	/**
	 * Read once per instance when it is constructed. Any value other than exactly "true" turns off
	 * link resolution.
	 */
	private boolean allowSymbolicLink = System.getProperty("allow_symbolicLink", "false").equals("true");
	
	public LocalDownloader(Protocol.LocalConfig config) {
		
		LogPrint.info("new local downloader, config:" + config.toString());
		
		this.config = config;
	}
	
	@Override
	public Long getSize(String relativePath) {
		File file = getRealFile(relativePath);
		if (file.exists()) {
			return file.length();
		} else {
		    LogPrint.error(config.getPrefix() + relativePath + " get size failed, file not exist");
			return null;
		}
	}

	@Override
	public Long getLastModifyTime(String relativePath) {
		File file = getRealFile(relativePath);
		if (file.exists()) {
			// File.lastModified returns epoch milliseconds.
			return file.lastModified();
		} else {
		    LogPrint.error(config.getPrefix() + relativePath + " get last modify failed, file not exist");
			return null;
		}
	}

	@Override
	public ObjectMetadata getMeta(String relativePath) {
		File file = getRealFile(relativePath);
		// The file is passed on without an existence check; MetaBuilder decides how a missing file
		// is reported.
		return MetaBuilder.build(file);
	}

	@Override
	public Data getData(String relativePath) {
		File file = getRealFile(relativePath);
		return DataBuilder.build(file);
	}
	
    @Override
    public Data getData(String relativePath, long start, long end) {
        File file = getRealFile(relativePath);
        // The byte range is passed to DataBuilder together with the resolved file.
        return DataBuilder.build(file, start, end);
    }

    /**
     * Only a path that is itself a symbolic link is resolved, for example "/data/" plus "x.txt"
     * when x.txt is a link. If toRealPath fails, the error is logged and the unresolved path is
     * used instead.
     */
    private File getRealFile(String relativePath) {
	    if (allowSymbolicLink) {
	        Path path = Paths.get(config.getPrefix() + relativePath);
	        if (Files.isSymbolicLink(path)) {
	            try {
	                return path.toRealPath().toFile();
                } catch (IOException e) {
                    LogPrint.error(config.getPrefix() + relativePath + "read symbolicl link exception: " + e);
                    e.printStackTrace();
                }
	        }
	    }
	    
	    return new File(config.getPrefix() + relativePath);
	}
}
