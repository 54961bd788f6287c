/*
 * Contract for writing objects from a Downloader into a cloud target and reading the size,
 * modification time and metadata of target objects.
 */
package com.aliyun.ossimport.worker.uploader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.downloader.Downloader;

public interface Uploader {

	boolean upload(Downloader downloaderManager, String cloudPath);

	Long getLastModifyTime(String cloudPath);

	Long getSize(String cloudPath);
	
	ObjectMetadata getMeta(String relativePath);

	Protocol.CloudConfig getConfig();
}
