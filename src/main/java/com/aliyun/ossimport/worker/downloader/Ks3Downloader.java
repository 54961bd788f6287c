/*
 * Reads objects from a KS3 bucket through one SDK client that is built in the constructor and
 * shared by all calls. A relative path becomes an object key by adding the configured prefix in
 * front of it. Size, modification time and metadata each send their own HEAD request, while
 * getData sends a GET for the whole object or a byte range. Only Ks3ClientException is caught; it
 * is logged and mapped to null so the retrying wrapper can try again.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;

public class Ks3Downloader implements Downloader {
	
	/**
	 * Holds the bucket, key prefix, endpoint and credentials used for every request.
	 */
	private Protocol.CloudConfig config = null;
	private Ks3Client client = null;
	
	public Ks3Downloader(Protocol.CloudConfig config) {
		LogPrint.info("new ks3 downloader, config:" + config.toString());
		
		this.config = config;
		
		Ks3ClientConfig ks3Config = new Ks3ClientConfig();
		ks3Config.setEndpoint(config.getDomain());
		// Requests go over plain HTTP, whatever scheme the configured domain might suggest.
		ks3Config.setProtocol(Ks3ClientConfig.PROTOCOL.http);
		ks3Config.setPathStyleAccess(true); // 使用endpoint模式 如果是二级域名模式设置为false
		
        HttpClientConfig httpConfig = new HttpClientConfig();
        // The global socket timeout is used for both connecting and reading.
        httpConfig.setConnectionTimeOut(GlobalConfig.getSocketTimeout());
        httpConfig.setSocketTimeOut(GlobalConfig.getSocketTimeout());
        ks3Config.setHttpClientConfig(httpConfig);
		
		client = new Ks3Client(config.getAccessId(), config.getSecretKey(), ks3Config);
	}
	
	/**
	 * Plain concatenation: prefix "data/" plus "a.txt" gives "data/a.txt". A missing or doubled
	 * slash passes through unchanged.
	 */
	private String toObjectKey(String relativePath) {
		return config.getPrefix() + relativePath;
	}
	
	@Override
	public Long getSize(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
		    HeadObjectRequest request = new HeadObjectRequest(config.getBucket(), key);
		    HeadObjectResult result = client.headObject(request);
		    // The size is the content length taken from the HEAD response metadata.
		    return result.getObjectMetadata().getContentLength();
		} catch (Ks3ClientException e) {
		    e.printStackTrace();
            LogPrint.error("Ks3 get last size failed"
                    + ", bucket:" + config.getBucket() 
                    + " key:" + key
                    + " Exception:" + e);
		    
		    return null;
		}
	}

	@Override
	public Long getLastModifyTime(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
		    HeadObjectRequest request = new HeadObjectRequest(config.getBucket(), key);
			HeadObjectResult result = client.headObject(request);
			// Converted to epoch milliseconds, the same unit the other downloaders return.
			return result.getObjectMetadata().getLastModified().getTime();
		} catch (Ks3ClientException e) {
		    e.printStackTrace();
            LogPrint.error("Ks3 get last modify time failed"
                    + ", bucket:" + config.getBucket() 		
                    + " key:" + key
                    + " Exception:" + e);
			
			return null;
		}
	}

	@Override
	public ObjectMetadata getMeta(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
		    HeadObjectRequest request = new HeadObjectRequest(config.getBucket(), key);
            HeadObjectResult result = client.headObject(request);
            // MetaBuilder turns the KS3 metadata into the OSS ObjectMetadata type that the
            // interface requires.
            return MetaBuilder.build(result.getObjectMetadata());
		} catch (Ks3ClientException e) {
		    e.printStackTrace();
            LogPrint.error("Ks3 get last meta failed"
                    + ", bucket:" + config.getBucket()     
                    + " key:" + key
                    + " Exception:" + e);
            
		    return null;
		}
	}

	@Override
	public Data getData(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
		    // The object returned by the SDK is handed to DataBuilder, which builds the Data that
		    // the caller reads from.
		    GetObjectResult result = client.getObject(config.getBucket(), key);
			return DataBuilder.build(result.getObject());
		} catch (Ks3ClientException e) {		 
            LogPrint.error("Ks3 get inputstream failed"
                + ", bucket:" + config.getBucket() 
                + " key:" + key 
                + " Exception:" + e);
			return null;
		}
	}
	
	@Override
	public Data getData(String relativePath, long start, long end) {
		String key = toObjectKey(relativePath);
		
		// The request is built outside the try block. Only the network call inside it is covered
		// by the exception handler.
		GetObjectRequest request = new GetObjectRequest(config.getBucket(), key);
        // The range goes to the SDK unchanged, one call per chunk that the caller asks for.
        request.setRange(start, end);
		try {
		    GetObjectResult result = client.getObject(request);
            return DataBuilder.build(result.getObject());
		} catch (Ks3ClientException e) {
            LogPrint.error("Ks3 get inputstream failed"
                    + ", bucket:" + config.getBucket() 
                    + " key:" + key 
                    + " Exception:" + e);
		}
    		
		return null;
	}

}
