/*
 * Sets the Content-Type of one listed batch: keys ending in .ts get video/mp2t, keys ending in
 * .m3u8 get the HLS playlist type, and the rest are left alone. The new type is stored by copying
 * each object onto itself with replaced metadata.
 */
package com.aliyun.ossimport.worker.debugtools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectMetadata;

import java.util.List;

class ChangeThread implements Runnable {
	OSSClient client = null;
    List<OSSObjectSummary> objects = null;
    Stat stat = null;
	
	public ChangeThread(OSSClient client, List<OSSObjectSummary> objects, Stat stat) {
		this.client = client;
		this.objects = objects;
		this.stat = stat;
		// Incrementing when the batch is built and decrementing when run starts makes pendingCount
		// the number of batches submitted but not yet started, which the lister uses to throttle.
		stat.pendingCount.incrementAndGet();		
	}
	
	public void run() {
		stat.pendingCount.decrementAndGet();
		
		int retry = 10;
    	// Ten attempts, retry going from 10 down to 1. A failure restarts the batch from its first
    	// object; objects already changed are then skipped because their type now matches.
    	while(retry-- > 0) {    		
	    	try {
	    		for(OSSObjectSummary object: objects) {
	    			if(!object.getKey().endsWith(".ts") && !object.getKey().endsWith(".m3u8")) {
	    				continue;
	    			}
	    			ObjectMetadata metadata = client.getObjectMetadata(object.getBucketName(), object.getKey());
	    			String type = object.getKey().endsWith(".ts")?"video/mp2t":"application/vnd.apple.mpegurl";
	    			if(metadata.getContentType().equals(type)) {
	    				continue;
	    			}
	    			metadata.setContentType(type);
	    			CopyObjectRequest copyObjectRequest = new CopyObjectRequest(
	    		    		object.getBucketName(), object.getKey(), object.getBucketName(), object.getKey());
	    		    copyObjectRequest.setNewObjectMetadata(metadata);
	    		    client.copyObject(copyObjectRequest);
	    		}
	    		// The whole batch size is added, skipped keys included.
	    		stat.sucCount.addAndGet(objects.size());
	    		return;    		
			} catch (Exception e) {
				System.out.println("retry:" + retry + " first key:" + objects.get(0).getKey() + " count:" + objects.size());
				e.printStackTrace();
			}  
	    }
		System.err.println("failed");
	}
}
