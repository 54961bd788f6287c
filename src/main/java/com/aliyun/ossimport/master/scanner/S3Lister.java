/*
 * Lists an S3-compatible source in pages of up to 1000 keys, using an AWS SDK client pointed at
 * the job's source domain and continuing from the prefix, marker and delimiter kept in the
 * CheckpointHelper. Each list call adds the objects that pass the job filter, plus every common
 * prefix as a directory entry, to the caller's list. It then advances the marker and sets the
 * finished flag from the truncation state. Callers keep calling list until it returns true, save
 * progress with saveCheckpoint and release the client with close.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.attributes.CloudFileAttributes;
import com.aliyun.ossimport.master.attributes.DirAttributes;
import com.aliyun.ossimport.master.attributes.FileAttributes;
import com.aliyun.ossimport.master.filter.Filter;
import com.aliyun.ossimport.master.filter.FilterCreator;
import com.aliyun.ossimport.master.statistics.ApiStatistics;
import com.aliyun.ossimport.master.statistics.StatReporter;
import com.aliyun.ossimport.util.StringUtils;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.ArrayList;

class S3Lister implements FileLister {
	JobConfig config;
	PathHelper pathHelper;
	CheckpointHelper cptHelper;
	Filter filter;
	ApiStatistics stat = null;
	AmazonS3 client = null;
	
	final int LIST_MAX_RET_COUNT = 1000;
	
	public S3Lister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
		this.config = config;
		this.pathHelper = helper;
		this.cptHelper = cptHelper;
		this.filter = FilterCreator.create(this.config);
		this.stat = StatReporter.getInstance().get("S3List");
		// Each getter reads the key from config at the moment it is called, so the values are not
		// captured when the lister is built.
		AWSCredentials credentials = new AWSCredentials() {
			@Override
			public String getAWSSecretKey() {
				return config.getSrcSecretKey();
			}
			
			@Override
			public String getAWSAccessKeyId() {
				return config.getSrcAccessKey();
			}
		};
		ClientConfiguration s3Config = new ClientConfiguration();
		client = new AmazonS3Client(credentials, s3Config);
		// The endpoint is the source domain as configured; no region is set on this client.
		client.setEndpoint(config.getSrcDomain());
	}

	@Override
	public boolean list(ArrayList<FileAttributes> files) {
		if (cptHelper.isFinished() == false) {
			try {
				long start = System.currentTimeMillis();
				ListObjectsRequest req = new ListObjectsRequest(config.getSrcBucket(),
                        cptHelper.getPrefix(), cptHelper.getMarker(), cptHelper.getDelimiter(), LIST_MAX_RET_COUNT);
				ObjectListing ret = client.listObjects(req);
				stat.addLatency(System.currentTimeMillis()-start);
				// Keys are used as returned, with no URL decoding, because this request sets no
				// encoding type.
				for(S3ObjectSummary info : ret.getObjectSummaries()) {
					FileAttributes attr = new FileAttributes(info.getKey(), new  CloudFileAttributes(info));
					// A null filter makes the bracketed test false, so the object is kept. A
					// filter returning true drops the object, and its size is not counted.
					if ((filter != null && filter.filter(attr.name(), attr)) == false) {
						files.add(attr);
						cptHelper.addSize(attr.size());
					}
				}
				if (ret.getCommonPrefixes() != null) {
					for (String dir : ret.getCommonPrefixes()) {
						FileAttributes attr = new FileAttributes(dir, new DirAttributes(dir));
						files.add(attr);
					}
				}
				if (ret.getNextMarker() != null) {
					cptHelper.setMarker(ret.getNextMarker());
				} else {
					cptHelper.setMarker("");
				}
				// A page that is not truncated ends the listing. After an exception the marker is
				// unchanged, so the same page is requested again.
				cptHelper.setFinished(!ret.isTruncated());
			} catch (Exception e) {
				LogPrint.error("S3 listPrifix error, " + StringUtils.getStackTrace(e));
				//listing error重试时，不步进cptHelper，所以会一直停留在同一个位置,还不如直接sleep 1s来的实在
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					LogPrint.error("Thread.sleep InterruptedException:" + StringUtils.getStackTrace(e1));
				}
			}
		}
		return cptHelper.isFinished();
	}

	@Override
	public void saveCheckpoint(){
		cptHelper.saveCheckpoint();
	}

	@Override
	public String toString() {
		return cptHelper.toString();
	}

	@Override
	public void close() {
		client.shutdown();
	}
}
