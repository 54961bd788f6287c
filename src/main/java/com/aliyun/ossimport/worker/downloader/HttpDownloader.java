/*
 * Reads files over HTTP by appending the relative path to a configured domain. Metadata comes from
 * the response headers of a HEAD request. Content comes from a GET, which can be limited by a
 * Range header. Size and modification time are both derived from getMeta, so each one costs a
 * separate HEAD request. An IOException is logged and turned into null, the failure signal that
 * the retrying wrapper acts on.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownloader implements Downloader {

    /**
     * Protected so subclasses can reuse toUrl and the domain. Its domain is read again on every
     * request.
     */
    protected Protocol.HttpConfig httpConfig = null;
    
    public HttpDownloader(Protocol.HttpConfig config) {
        this.httpConfig = config;
        
        LogPrint.info("new http downloader, config:" + httpConfig);
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        // Returns null when the request fails or when the response has no Last-Modified value.
        // Otherwise it returns epoch milliseconds.
        ObjectMetadata meta = getMeta(relativePath);
        if (meta != null && meta.getLastModified() != null) {
            return meta.getLastModified().getTime();
        }
        return null;
    }

    @Override
    public Long getSize(String relativePath) {
        ObjectMetadata meta = getMeta(relativePath);
        if (meta != null) {
            return meta.getContentLength();
        }
        return null;
    }
    
    @Override
    public ObjectMetadata getMeta(String relativePath) {
        try {
            URL url=new URL(toUrl(relativePath));
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // HEAD fetches only headers. Calling getHeaderFields sends the request, and the global
            // socket timeout applies to both connect and read.
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            return MetaBuilder.build(conn.getHeaderFields());
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Http get meta failed, domain:" + httpConfig.getDomain() + " relativePaht:" + relativePath + " Exception:" + e);
            
            return null;
        }
    }
    
    @Override
    public Data getData(String relativePath) {
        try {
            URL url=new URL(toUrl(relativePath));
            // openConnection uses GET by default. The connection is passed to DataBuilder unopened
            // along with its timeouts, so the transfer happens there.
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            return DataBuilder.build(conn);
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Http get inputstream failed, domain:" + httpConfig.getDomain() + " relativePaht:" + relativePath + " Exception:" + e);
            
            return null;
        }
    }
    
    @Override
    public Data getData(String relativePath, long start, long end) {
        try {
            URL url=new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            // HTTP byte ranges include both ends: start 0 and end 99 ask for 100 bytes.
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            
            return DataBuilder.build(conn);
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Http get inputstream failed, domain:" + httpConfig.getDomain() + " relativePath:" + relativePath + " Exception:" + e);
            
            return null;
        }
    }
    
    protected String toUrl(String relativePath) {
        return 
                (httpConfig.getDomain().startsWith("http") ? "" : "http://") +
                httpConfig.getDomain() +
                relativePath;
    }
}
