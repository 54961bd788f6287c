/*
 * Common contract for reading source objects by relative path; AzureBlobDownloader, BosDownloader
 * and CosDownloader return null whenever a lookup fails.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.worker.data.Data;

public interface Downloader {
    public Long getLastModifyTime(String relativePath);
    
    public Long getSize(String relativePath);
    
    public ObjectMetadata getMeta(String relativePath);
    
    public Data getData(String relativePath);
    
    public Data getData(String relativePath, long start, long end);
}
