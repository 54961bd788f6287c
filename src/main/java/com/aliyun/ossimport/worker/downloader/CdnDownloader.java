/*
 * Downloads objects over HTTP through a CDN host, taking connection settings from the task's HTTP
 * config and overriding only toUrl. Each URL joins the CDN domain with the percent-encoded
 * YoupaiConfig prefix and relative path.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;

public class CdnDownloader extends HttpDownloader {
    protected Protocol.TaskConfig taskConfig = null;
    
    public CdnDownloader(Protocol.TaskConfig taskConfig) {
        super(taskConfig.getHttpConfig());
        
        this.taskConfig = taskConfig;
        
        // Logs the YoupaiConfig with its secret key cleared.
        LogPrint.info("new cdn downloader, config:" + taskConfig.getYoupaiConfig().toBuilder().clearSecretKey().build());
    }
    
    @Override
    protected String toUrl(String relativePath) {
        Protocol.CloudConfig config = taskConfig.getYoupaiConfig();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(taskConfig.getCdnDomain().startsWith("http") ? "" : "http://");
        urlBuilder.append(taskConfig.getCdnDomain());
        // Adds the slash that separates the host from the encoded key when the domain lacks one.
        if (!taskConfig.getCdnDomain().endsWith("/")) {
            urlBuilder.append("/");
        }
        // The trimmed prefix and the relative path are percent-encoded, keeping "/" between segments.
        urlBuilder.append(QiniuDownloader.encodeKey(config.getPrefix().trim() + relativePath));
        
        return urlBuilder.toString();
    }
}
