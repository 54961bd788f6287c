/*
 * Compares two buckets' listings page by page: each is listed 1000 keys at a time, and the i-th
 * entries of the two pages must match in key, size and ETag. The first mismatch, or a pair of
 * pages of different sizes or with an empty side, stops the run with a message; otherwise it
 * finishes when both listings have no next marker. Each getter keeps its resume marker in a static
 * field, so every call advances its listing by one page.
 */
package com.aliyun.ossimport.worker.debugtools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

import java.util.ArrayList;
import java.util.List;

public class CheckMd5 {
	private static String sourceBucket = "import-service-bak";
	private static String sourcePrefix = "";
	private static String sourceMarker = "";

	private static String targetBucket = "import-service-bak4";
	private static String targetPrefix = "";
	private static String targetMarker = "";
	
	private static String accessKey = "";
	private static String secretKey = "";
	
	/**
	 * One client serves both listings, and each normal exit from main shuts it down.
	 */
	private static OSSClient client = new OSSClient("oss-cn-hangzhou.aliyuncs.com", accessKey, secretKey);
	
	public static void main(String []args) { 
		while(true) {
			List<OSSObjectSummary> source = getNextSourceSummaries();
			List<OSSObjectSummary> target = getNextTargetSummaries();
			// Pages are compared by position, so the listings must stay in step: a source page of
			// 1000 keys against a target page of 999 stops the run here even if the rest would
			// match.
			if(source.isEmpty() || target.isEmpty() 
					|| source.size() != target.size()) {
				System.out.println("failed, source.size():" + source.size() + " targe.size():" + target.size());				
				break;
			} else {
				for(int i=0;i<source.size();i++) {
					OSSObjectSummary sourceSum = source.get(i);
					OSSObjectSummary targetSum = target.get(i);
					// Key, size and ETag must all be equal; the first difference ends the run and
					// reports both keys.
					if(!sourceSum.getKey().equals(targetSum.getKey())
							|| sourceSum.getSize() != targetSum.getSize()
							|| !sourceSum.getETag().equals(targetSum.getETag())) {
						System.out.println("failed, source.key():" + source.get(i).getKey() + " target.key():" + target.get(i).getKey());
						client.shutdown();
						return;
					}
				}
				 System.out.println(source.size() + " " + sourceMarker);
				 // A listing's last page has no next marker; the run is done when both are.
				 if(sourceMarker == null && targetMarker == null) {
					 System.out.println("finish");
					 client.shutdown();
					 return;
				 }
			}
		}
		client.shutdown();
	}
	
	private static List<OSSObjectSummary> getNextSourceSummaries() {
		// A null marker means this listing already returned its last page, so an empty list is
		// returned and main's empty-page check stops the loop.
		if(sourceMarker == null) {
			return new ArrayList<OSSObjectSummary>(); // listed to the end
		}
		ListObjectsRequest request = new ListObjectsRequest();
		request.setBucketName(sourceBucket);
		request.setPrefix(sourcePrefix);
		request.setMaxKeys(1000);
		request.setMarker(sourceMarker);
		ObjectListing list = client.listObjects(request);
		// Saving the next marker is what moves the following call on by one page.
		sourceMarker = list.getNextMarker();
		return list.getObjectSummaries();
	}
	
	/**
	 * Mirrors the source getter for the target bucket, with its own marker.
	 */
	private static List<OSSObjectSummary> getNextTargetSummaries() {
		if(targetMarker == null) {
			return new ArrayList<OSSObjectSummary>(); // listed to the end
		}
		ListObjectsRequest request = new ListObjectsRequest();
		request.setBucketName(targetBucket);
		request.setPrefix(targetPrefix);
		request.setMaxKeys(1000);
		request.setMarker(targetMarker);
		ObjectListing list = client.listObjects(request);
		targetMarker = list.getNextMarker();
		return list.getObjectSummaries();
	}
}
