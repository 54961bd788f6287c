/*
 * Reads objects from an OSS bucket through one OSSClient that is built in the constructor and
 * shared by every call. Each relative path becomes an object key by adding the configured prefix
 * in front of it. Size, modification time and metadata each fetch object metadata separately.
 * getData fetches the whole object or an inclusive byte range. OSSException and ClientException
 * are logged and mapped to null, which lets the retrying wrapper try again.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;

import java.util.ArrayList;
import java.util.List;

public class OssDownloader implements Downloader {
	
	private Protocol.CloudConfig config = null;
	private OSSClient client = null;
	
	public OssDownloader(Protocol.CloudConfig config) {
		LogPrint.info("new oss downloader, config:" + config.toString());
		
		this.config = config;
		
		ClientConfiguration conf = new ClientConfiguration();
		List<String> cnameExcludeList = new ArrayList<String>();
		String excludeItem = config.getDomain().replaceFirst("https://", "").replaceFirst("http://", "").replaceAll("/$", "");
		cnameExcludeList.add(excludeItem);
		conf.setCnameExcludeList(cnameExcludeList);
		client = new OSSClient(config.getDomain(), config.getAccessId(), config.getSecretKey(), conf);
	}
	
	@Override
	protected void finalize() throws Throwable {
	    if (client != null) {
	        client.shutdown();
	    }
		
		super.finalize();
	}

	/**
	 * Plain concatenation of the prefix and the relative path, with no separator added.
	 */
	private String toObjectKey(String relativePath) {
		return config.getPrefix() + relativePath;
	}
	
	@Override
	public Long getLastModifyTime(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
			ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
			// Returns epoch milliseconds taken from the object's Last-Modified value.
			return meta.getLastModified().getTime();
		} catch (OSSException | ClientException e) {
		    e.printStackTrace();
            LogPrint.error("Oss get last modify time failed"
                    + ", bucket:" + config.getBucket()      
                    + " key:" + key
                    + " Exception:" + e);
			return null;
		}
	}
	
	@Override
	public Long getSize(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
			ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
			return meta.getContentLength();
		} catch (OSSException | ClientException e) {
            e.printStackTrace();
            LogPrint.error("Oss get last size failed"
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
			// The SDK's metadata type is already the one the interface returns, so it is passed
			// back without conversion.
			return client.getObjectMetadata(config.getBucket(), key);
		} catch (OSSException | ClientException e) {
			e.printStackTrace();
            LogPrint.error("Oss get meta failed"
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
			// The fetched OSSObject is handed to DataBuilder, which builds the Data from it.
			OSSObject object = client.getObject(config.getBucket(), key);
			return DataBuilder.build(object);
		} catch (OSSException | ClientException e) {
            LogPrint.error("Oss get inputstream failed"
                + ", bucket:" + config.getBucket() 
                + " key:" + key 
                + " Exception:" + e);
		}
		
		return null;
	}
	
	@Override
	public Data getData(String relativePath, long start, long end) {
		String key = toObjectKey(relativePath);
		
		GetObjectRequest getObjectRequest = new GetObjectRequest(config.getBucket(), key);
		// OSS ranges include both ends, so start 0 and end 1023 request 1024 bytes.
		getObjectRequest.setRange(start, end);
		try {
			OSSObject object = client.getObject(getObjectRequest);
			return DataBuilder.build(object);
		} catch (OSSException | ClientException e) {
            LogPrint.error("Oss get inputstream failed"
                    + ", bucket:" + config.getBucket() 
                    + " key:" + key 
                    + " Exception:" + e);
		}
		
		return null;
	}

}
