/*
 * Walks a bucket listing page by page, up to 1000 keys from the given prefix and marker, and hands
 * each page to a ChangeThread on a pool of threadNum threads, which sets the Content-Type of .ts
 * and .m3u8 objects. The shared Stat counts queued batches and processed objects, and listing
 * pauses while more than 1000 batches wait. After the last page the pool is shut down and awaited,
 * then the processed count is printed.
 */
package com.aliyun.ossimport.worker.debugtools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.ObjectListing;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Usage:
 * ChangeContentType endpoint accessKey secretKey bucket prefix marker threadNum
 *
 */
public class ChangeContentType {
	public static void main(String []args) throws InterruptedException {
		if(args.length != 7) {
			System.out.println("Please specify endpoint accessKey secretKey bucket prefix marker threadNum");
			System.exit(-1);
		}
		System.out.println("start");

		ExecutorService taskWorker = Executors.newFixedThreadPool(Integer.valueOf(args[6]));		
		Stat stat = new Stat();
		Random rand = new Random();	
		int retry = 0;
		long sucCount = 0, sucSize = 0;
		String bucket = args[3];
		String prefix = args[4];
		String marker = args[5];
		
		OSSClient client = new OSSClient(args[0], args[1], args[2]);
		
		ListObjectsRequest request = new ListObjectsRequest(bucket, prefix, marker, "", 1000);

    	ObjectListing listing = null;
    	// listing is null on the first pass and after a failed call, so the same marker is listed
    	// again; the marker advances only after a page was listed and submitted.
    	while(listing == null || listing.isTruncated()) {
    		while(stat.pendingCount.get() > 1000) {
    			try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    		// nextInt(100) gives 0 to 99, so values 11 to 99 print progress on about 89 of 100
    		// passes.
    		if(rand.nextInt(100) > 10) {
	    		System.out.print(stat.sucCount.get() + "\r");
    		}
    		try {
				listing = client.listObjects(request);    			
    			taskWorker.submit(new ChangeThread(client, listing.getObjectSummaries(), stat));
        		request.setMarker(listing.getNextMarker());
        		retry = 0;
			} catch (Exception e) {
				e.printStackTrace();
				// retry counts consecutive failures and resets on success: failures one to eleven
				// see 0 to 10 and go round again, the twelfth sees 11 and rethrows after printing
				// the marker a rerun can start from.
				if(retry++ > 10) {
        			System.out.println("failed! already suc:" + sucCount 
        							+ " sucSize:" + sucSize 
        							+ " nextMarker:" + request.getMarker());
        			taskWorker.shutdown();
        			throw e;
        		}
				// retry
				listing = null;
			}
    	}
		
		taskWorker.shutdown();
		boolean loop = true;
		do {
			loop = !taskWorker.awaitTermination(2, TimeUnit.SECONDS);
		} while(loop);
		
		System.out.println(stat.sucCount.get());
	}	
}
