/*
 * Sets the Content-Type of one listed batch from each key's file extension, using the OSS SDK's
 * Mimetypes table, by copying each object onto itself with replaced metadata. Failures are handled
 * per object: a failed key is printed and the rest of the batch still runs.
 */
package com.aliyun.ossimport.worker.debugtools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.internal.Mimetypes;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectMetadata;

import java.util.List;

class ChangeThread2 implements Runnable {
	OSSClient client = null;
    List<OSSObjectSummary> objects = null;
    Stat2 stat = null;
	
	public ChangeThread2(OSSClient client, List<OSSObjectSummary> objects, Stat2 stat) {
		this.client = client;
		this.objects = objects;
		this.stat = stat;
		// pendingCount rises when the batch is created and falls when run starts, so it measures
		// batches still waiting in the pool.
		stat.pendingCount.incrementAndGet();		
	}
	
	public void run() {
		stat.pendingCount.decrementAndGet();
		
		int retry = 10;
    	if(retry-- > 0) {    		
    		for(OSSObjectSummary object: objects) {
    			try {
    				String type = Mimetypes.getInstance().getMimetype(object.getKey());
	    			// Keys mapped to the generic application/octet-stream type are left as they
	    			// are, without any metadata request.
	    			if(type.equals("application/octet-stream")) {
	    				continue;
	    			}
	    			ObjectMetadata metadata = client.getObjectMetadata(object.getBucketName(), object.getKey());
	    			// type is the receiver, so an object with no stored Content-Type counts as
	    			// different and is updated.
	    			if(type.equals(metadata.getContentType())) {
	    				continue;
	    			}
	    			metadata.setContentType(type);
	    			CopyObjectRequest copyObjectRequest = new CopyObjectRequest(
	    		    		object.getBucketName(), object.getKey(), object.getBucketName(), object.getKey());
	    		    copyObjectRequest.setNewObjectMetadata(metadata);
	    		    client.copyObject(copyObjectRequest);
				} catch (Exception e) {
					System.out.println("failed:" + object.getKey());
				}	    			
    		}
    		// Every key of the batch is counted, skipped and failed ones included.
    		stat.sucCount.addAndGet(objects.size());
    		return;    		
	    }
		System.err.println("failed, start:" + objects.get(0).getKey() + " end:" + objects.get(objects.size()-1).getKey());
	}
}
