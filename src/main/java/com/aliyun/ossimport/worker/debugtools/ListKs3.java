/*
 * Lists a KS3 bucket over HTTP with path-style access, 1000 keys per page, and for each object
 * prints its Cache-Control header twice: once from a HEAD request and once from a GET response's
 * metadata. Paging uses the last listed key as the next marker and stops when a page is not
 * truncated or is empty. Connection and socket timeouts both come from GlobalConfig.
 */
package com.aliyun.ossimport.worker.debugtools;

import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.ksyun.ks3.dto.Ks3Object;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.ListObjectsRequest;

public class ListKs3 {
	public static void main(String []args) {
		if(args.length != 3) {
			System.out.println("Please specify accessKey secretKey bucket");
			System.exit(-1);
		}
		Ks3ClientConfig ks3Config = new Ks3ClientConfig();
		ks3Config.setEndpoint("kss.ksyun.com");
		ks3Config.setProtocol(Ks3ClientConfig.PROTOCOL.http);
		ks3Config.setPathStyleAccess(true);
		HttpClientConfig httpConfig = new HttpClientConfig();
		httpConfig.setConnectionTimeOut(GlobalConfig.getSocketTimeout());
		httpConfig.setSocketTimeOut(GlobalConfig.getSocketTimeout());
		ks3Config.setHttpClientConfig(httpConfig);    	
		// Timeouts come from GlobalConfig.
		Ks3Client client = new Ks3Client(args[0], args[1], ks3Config);
		
		ObjectListing ret = null;
		String marker = "";
		// ret is null only before the first call, so the body always runs at least once.
		while(ret == null || ret.isTruncated()) {
			ListObjectsRequest req = new ListObjectsRequest(args[2]);		
			req.setMarker(marker);
			req.setDelimiter("");
			req.setMaxKeys(1000);
			ret = client.listObjects(req);	
			for(Ks3ObjectSummary info:ret.getObjectSummaries()){
				System.out.println(client.headObject(info.getBucketName(), info.getKey()).getObjectMetadata().getCacheControl());
				Ks3Object object = client.getObject(info.getBucketName(), info.getKey()).getObject();
				System.out.println(object.getObjectMetadata().getCacheControl());
				// Only the headers are wanted: the body is dropped and its connection released.
				object.getObjectContent().abort();
			}
			// The next marker is the last key listed; an empty page ends the listing.
			if(ret.getObjectSummaries().isEmpty()) {
				break;
			}
			// The page's last key becomes the next marker: a page ending in "b/9.txt" makes the
			// next listing start after that key.
			marker=ret.getObjectSummaries().get(ret.getObjectSummaries().size()-1).getKey();
			System.out.println("first:" + ret.getObjectSummaries().get(0).getKey());
			
			System.out.println("marker:" + marker);
		}
	}
}
