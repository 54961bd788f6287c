/*
 * Lists one page of up to 1000 objects per call from an OSS source bucket, resuming from the
 * prefix, delimiter and marker held in a CheckpointHelper and advancing that marker after each
 * successful page. The constructor builds the OSS client from the job's source domain, keys,
 * region, signature version and optional cloud box id. Callers then call list repeatedly until it
 * returns true, save progress with saveCheckpoint and shut the client down with close. Objects
 * pass through the job filter and add their size to the checkpoint, while common prefixes come
 * back as directory entries without filtering.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.common.comm.SignVersion;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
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

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class OssLister implements FileLister {
	JobConfig config;
	PathHelper pathHelper;
	CheckpointHelper cptHelper;
	Filter filter;
	ApiStatistics stat = null;
	OSS client = null;
	
	final int LIST_MAX_RET_COUNT = 1000;
	
	public OssLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
		this.config = config;
		this.pathHelper = helper;
		this.cptHelper = cptHelper;
		this.filter = FilterCreator.create(this.config);
		this.stat = StatReporter.getInstance().get("OssList");
		ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
		// Only the exact value oss_signature_v4 switches to V4 signing; any other value keeps the
		// client's default signing version.
		if ("oss_signature_v4".equals(config.getSrcSignatureVersion())){
			conf.setSignatureVersion(SignVersion.V4);
		}
		List<String> cnameExcludeList = new ArrayList<String>();
		String excludeItem = config.getSrcDomain().replaceFirst("https://","").replaceFirst("http://","").replaceAll("/$","");
		cnameExcludeList.add(excludeItem);
		conf.setCnameExcludeList(cnameExcludeList);
		OSSClientBuilder.OSSClientBuilderImpl builder = OSSClientBuilder.create()
				.endpoint(config.getSrcDomain())
				.credentialsProvider(new DefaultCredentialProvider(config.getSrcAccessKey(), config.getSrcSecretKey()))
				.clientConfiguration(conf)
				.region(config.getSrcRegion());
		// An empty cloud box id builds a plain client; otherwise the id is passed to the builder
		// before building.
		if (config.getSrcCloudBoxId().isEmpty()){
			client = builder.build();
		}else{
			client = builder.cloudBoxId(config.getSrcCloudBoxId()).build();
		}
	}

	@Override
	public boolean list(ArrayList<FileAttributes> files) {
		// When the checkpoint is already finished, no request is made and true is returned
		// straight away.
		if (cptHelper.isFinished() == false) {
			try {
				long start = System.currentTimeMillis();
				ListObjectsRequest req = new ListObjectsRequest(config.getSrcBucket());
				req.setDelimiter(cptHelper.getDelimiter());
				req.setMarker(cptHelper.getMarker());
				req.setMaxKeys(LIST_MAX_RET_COUNT);
				req.setPrefix(cptHelper.getPrefix());
				// With URL encoding the keys, common prefixes and next marker come back encoded,
				// so each is decoded below before it is stored or returned.
				req.setEncodingType("url");
				ObjectListing ret = client.listObjects(req);
				stat.addLatency(System.currentTimeMillis()-start);
				for(OSSObjectSummary info : ret.getObjectSummaries()) {
					String key = URLDecoder.decode(info.getKey(), StandardCharsets.UTF_8.name());
					FileAttributes attr = new FileAttributes(key, new  CloudFileAttributes(info));
					// A filter returning true drops the object. With a null filter the bracketed
					// test is false, so every object is kept. Only kept objects add their size to
					// the checkpoint.
					if ((filter != null && filter.filter(attr.name(), attr)) == false) {
						files.add(attr);
						cptHelper.addSize(attr.size());
					}
				}
				if (ret.getCommonPrefixes() != null) {
					for (String dir : ret.getCommonPrefixes()) {
						String key = URLDecoder.decode(dir, StandardCharsets.UTF_8.name());
						FileAttributes attr = new FileAttributes(key, new DirAttributes(dir));
						files.add(attr);
					}
				}
				if (ret.getNextMarker() != null) {
					String marker = URLDecoder.decode(ret.getNextMarker(), StandardCharsets.UTF_8.name());
					cptHelper.setMarker(marker);
				} else {
					cptHelper.setMarker("");
				}
				// The checkpoint is marked finished only when this page was not truncated. After
				// an exception neither the marker nor the flag changes, so the next call requests
				// the same page again.
				cptHelper.setFinished(!ret.isTruncated());
			} catch (Exception e) {
				LogPrint.error("Oss listPrifix error, " + StringUtils.getStackTrace(e));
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
