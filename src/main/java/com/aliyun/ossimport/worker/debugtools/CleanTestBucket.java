/*
 * Empties a bucket: it lists up to 1000 keys at a time, removes each page with one multi-object
 * delete request, and prints the page size and next marker. The loop stops only when a listing
 * returns no keys.
 */
package com.aliyun.ossimport.worker.debugtools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

import java.util.ArrayList;
import java.util.List;

/**
 * Usage:
 * CleanTestBucket endpoint accessKey secretKey bucket
 *
 */
public class CleanTestBucket {
	public static void main(String []args) {
		if(args.length != 4) {
			System.out.println("Please specify endpoint accessKey secretKey bucket");
			System.exit(-1);
		}
		
		String bucket = args[3];
		OSSClient client = new OSSClient(args[0], args[1], args[2]);
		
		ListObjectsRequest r = new ListObjectsRequest(bucket);
    	r.setMaxKeys(1000);
		while(true) {			
			ObjectListing list = client.listObjects(r);			
			List<String> keys = new ArrayList<String>();
			for(OSSObjectSummary object: list.getObjectSummaries()) {
				keys.add(object.getKey());
			}
			// An empty page is the only exit, so the loop keeps listing until nothing remains to
			// delete.
			if(keys.isEmpty()) {
				break;
			}
			
			System.out.println(keys.size() + " " + list.getNextMarker());
			
			DeleteObjectsRequest dr = new DeleteObjectsRequest(bucket);
			dr.setKeys(keys);
			client.deleteObjects(dr);
			// The marker moves past the deleted page before the next list call.
			r.setMarker(list.getNextMarker());
		}
	}
}
