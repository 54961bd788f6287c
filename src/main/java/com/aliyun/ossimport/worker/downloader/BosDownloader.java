package com.aliyun.ossimport.worker.downloader;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.baidubce.BceClientException;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.BosObject;
import com.baidubce.services.bos.model.GetObjectRequest;
import com.baidubce.services.bos.model.ObjectMetadata;

/**
 * Reads objects from one BOS bucket, keys formed as prefix plus relative path.
 */
public class BosDownloader implements Downloader {
    private Protocol.CloudConfig config = null;
    private BosClient client = null;
    
    public BosDownloader(Protocol.CloudConfig config) {
        super();
        LogPrint.info("new bos downloader, config:" + config.toBuilder().clearSecretKey().buildPartial().toString());
        
        this.config = config;
        
        BosClientConfiguration bosConfig = new BosClientConfiguration();
        bosConfig.setCredentials(new DefaultBceCredentials(config.getAccessId(), config.getSecretKey()));
        bosConfig.setEndpoint(config.getDomain());
        // The same socket timeout also bounds connection setup.
        bosConfig.setConnectionTimeoutInMillis(GlobalConfig.getSocketTimeout());
        bosConfig.setSocketTimeoutInMillis(GlobalConfig.getSocketTimeout());
        
        client = new BosClient(bosConfig);
    }
    
    /**
     * Shuts down the client's connections when this downloader is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        if(client != null) {
            client.shutdown();
        }
        
        super.finalize();
    }
    
    private String toObjectKey(String relativePath) {
        return config.getPrefix() + relativePath;
    }

    @Override
    public Long getSize(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            ObjectMetadata objectMetadata = client.getObjectMetadata(config.getBucket(), key);
            return objectMetadata.getContentLength();
        } catch (BceClientException e) {
            e.printStackTrace();
            LogPrint.error("Bos get last size failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
        }
        return null;
    }
    
    @Override
    public Long getLastModifyTime(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            
            return meta.getLastModified().getTime();
        } catch (BceClientException e) {
            e.printStackTrace();
            LogPrint.error("Bos get last modify time failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public com.aliyun.oss.model.ObjectMetadata getMeta(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            
            return MetaBuilder.build(meta);
        } catch (BceClientException e) {
            e.printStackTrace();
            LogPrint.error("Bos get last meta failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            BosObject object = client.getObject(config.getBucket(), key);
            
            return DataBuilder.build(object);
        } catch (BceClientException e) {
            LogPrint.error("Bos get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }
    
    /**
     * The range is passed through unchanged, so end stays inclusive as with Azure.
     */
    @Override
    public Data getData(String relativePath, long start, long end) {
        String key = toObjectKey(relativePath);
        
        GetObjectRequest request = new GetObjectRequest(config.getBucket(), key);
        request.setRange(start, end);
        try {
            BosObject object = client.getObject(request);
            
            return DataBuilder.build(object);
        } catch (BceClientException e) {
            LogPrint.error("Bos get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
        }
        
        return null;
    }
}
