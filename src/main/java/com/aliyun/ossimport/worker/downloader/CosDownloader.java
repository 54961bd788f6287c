/*
 * Reads source objects from a COS bucket through two clients that share one set of credentials:
 * client streams file content, and metaClient runs stat requests. Each method prefixes the
 * relative path, stats the file through metaClient and parses the string result with
 * MetaBuilder.buildCos; a null parse is logged and returned as null. The data methods then open an
 * input stream through client and wrap it together with the stat metadata, so each download costs
 * one stat request plus one read. Both clients are shut down when the downloader is finalized.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.request.GetFileInputStreamRequest;
import com.qcloud.cos.request.StatFileRequest;
import com.qcloud.cos.sign.Credentials;

import java.io.InputStream;

public class CosDownloader implements Downloader {
    private Protocol.CloudConfig config = null;
    private COSClient client = null;
    /**
     * Used for every stat request, while client handles only content streams.
     */
    private COSClient metaClient = null;
    private Credentials cred = null;
    
    public CosDownloader(Protocol.CloudConfig config) {
        super();
        LogPrint.info("new cos downloader, config:" + config.toBuilder().clearSecretKey().build().toString());
        
        this.config = config;
        
        ClientConfig cosConfig = new ClientConfig();
        // The content client takes the domain as its region even when it is empty; only metaClient
        // has a fallback.
        cosConfig.setRegion(config.getDomain());
        cosConfig.setConnectionTimeout(GlobalConfig.getSocketTimeout());
        cosConfig.setSocketTimeout(GlobalConfig.getSocketTimeout());
        
        // Built once from app id, access id and secret key, and passed to both clients.
        cred = new Credentials(config.getAppId(), config.getAccessId(), config.getSecretKey());
        
        client = new COSClient(cosConfig, cred);
        
        // separate client for stat requests; falls back to the "web" region when no domain is set
        ClientConfig metaConfig = new ClientConfig();
        if (config.getDomain().isEmpty()) {
            metaConfig.setRegion("web");
        } else {
            metaConfig.setRegion(config.getDomain());
        }
        metaConfig.setConnectionTimeout(GlobalConfig.getSocketTimeout());
        metaConfig.setSocketTimeout(GlobalConfig.getSocketTimeout());
        
        metaClient = new COSClient(metaConfig, cred);
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Each client is shut down separately, since each holds its own resources.
        if(client != null) {
            client.shutdown();
        }
        
        if(metaClient != null) {
            metaClient.shutdown();
        }
        
        super.finalize();
    }
    
    private String toObjectKey(String relativePath) {
        return config.getPrefix() + relativePath;
    }

    @Override
    public Long getSize(String relativePath) {
        String key = toObjectKey(relativePath);
        
        StatFileRequest request = new StatFileRequest(config.getBucket(), key);
        // statFile gives back a string that buildCos parses; buildCos returning null is the only
        // failure this method checks for.
        String result = metaClient.statFile(request);
        
        ObjectMetadata meta = MetaBuilder.buildCos(result);
        if(meta == null) {
            LogPrint.error("Cos getSize failed, bucket:" + config.getBucket() + " key:" + key);
            return null;
        }
                
        // Content length in bytes, taken from the parsed stat result.
        return meta.getContentLength();
    }
    
    @Override
    public Long getLastModifyTime(String relativePath) {
        String key = toObjectKey(relativePath);
        
        StatFileRequest request = new StatFileRequest(config.getBucket(), key);
        String result = metaClient.statFile(request);
        
        ObjectMetadata meta = MetaBuilder.buildCos(result);
        if(meta == null) {
            LogPrint.error("Cos getLastModify failed, bucket:" + config.getBucket() + " key:" + key);
            return null;
        }
        
        // Converts the parsed last-modified Date to milliseconds since the epoch.
        return meta.getLastModified().getTime();
    }

    @Override
    public ObjectMetadata getMeta(String relativePath) {
        String key = toObjectKey(relativePath);
        
        StatFileRequest request = new StatFileRequest(config.getBucket(), key);
        String result = metaClient.statFile(request);
        
        ObjectMetadata meta = MetaBuilder.buildCos(result);
        if(meta == null) {
            LogPrint.error("Cos getMeta failed, bucket:" + config.getBucket() + " key:" + key);
            return null;
        }
        
        return meta;
    }

    @Override
    public Data getData(String relativePath) {
        String key = toObjectKey(relativePath);
        
        StatFileRequest request = new StatFileRequest(config.getBucket(), key);
        // Stats the file before opening the stream, so a file that fails the stat is never
        // downloaded and Data carries the stat metadata.
        String result = metaClient.statFile(request);
        
        ObjectMetadata meta = MetaBuilder.buildCos(result);
        if(meta == null) {
            LogPrint.error("Cos getMeta failed, bucket:" + config.getBucket() + " key:" + key);
            return null;
        }
        
        try {
            GetFileInputStreamRequest getInRequest = new GetFileInputStreamRequest(config.getBucket(), key);
            // Reads straight from storage rather than through the CDN, and sends the same fixed
            // Referer on every request.
            getInRequest.setUseCDN(false);
            getInRequest.setReferer("*.myweb.cn");
            InputStream in = client.getFileInputStream(getInRequest);
            
            return DataBuilder.build(in, meta);
        } catch(Exception e) {
            LogPrint.error("Cos get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
        }
        
        return null;
    }
    
    @Override
    public Data getData(String relativePath, long start, long end) {
        String key = toObjectKey(relativePath);
        
        StatFileRequest request = new StatFileRequest(config.getBucket(), key);
        String result = metaClient.statFile(request);
        
        ObjectMetadata meta = MetaBuilder.buildCos(result);
        if(meta == null) {
            LogPrint.error("Cos getMeta failed, bucket:" + config.getBucket() + " key:" + key);
            return null;
        }
        
        try {
            GetFileInputStreamRequest getInRequest = new GetFileInputStreamRequest(config.getBucket(), key);
            // Bounds are set exactly as given, while meta still describes the whole file, not the
            // range.
            getInRequest.setRangeStart(start);
            getInRequest.setRangeEnd(end);
            getInRequest.setUseCDN(false);
            getInRequest.setReferer("*.myweb.cn");
            InputStream in = client.getFileInputStream(getInRequest);

            return DataBuilder.build(in, meta);
        } catch(Exception e) {
            LogPrint.error("Cos get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
        }
        
        return null;
    }
}
