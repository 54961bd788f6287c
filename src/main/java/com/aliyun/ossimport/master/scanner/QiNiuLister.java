/*
 * Pages through a Qiniu bucket with the Qiniu BucketManager, fetching up to 1000 entries per call
 * from the prefix, marker and delimiter stored in the CheckpointHelper. Each successful call
 * appends the filtered files and all common prefixes to the caller's list, moves the checkpoint
 * marker forward and marks the checkpoint finished at end of listing. Callers repeat list until it
 * returns true. The bucket zone is resolved automatically, and close has nothing to release.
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
import com.qiniu.common.QiniuException;
import com.qiniu.common.Zone;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.model.FileInfo;
import com.qiniu.storage.model.FileListing;
import com.qiniu.util.Auth;

import java.util.ArrayList;

class QiNiuLister implements FileLister {
	JobConfig config;
	PathHelper pathHelper;
	CheckpointHelper cptHelper;
	BucketManager manager;
	Filter filter;
	ApiStatistics stat = null;
	
	final int LIST_MAX_RET_COUNT = 1000;

	public QiNiuLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
		this.config = config;
		this.pathHelper = helper;
		this.cptHelper = cptHelper;
		Configuration configuration = new Configuration(Zone.autoZone());
		manager = new BucketManager(Auth.create(config.getSrcAccessKey(), config.getSrcSecretKey()), configuration);
		this.filter = FilterCreator.create(this.config);
		this.stat = StatReporter.getInstance().get("QiNiuList");
	}

	@Override
	public boolean list(ArrayList<FileAttributes> files) {
		if (cptHelper.isFinished() == false) {
			try {
				long start = System.currentTimeMillis();
				// Keys and prefixes from this listing are used exactly as returned, with no URL
				// decoding.
				FileListing ret = manager.listFiles(config.getSrcBucket(), cptHelper.getPrefix(), cptHelper.getMarker(), LIST_MAX_RET_COUNT, cptHelper.getDelimiter());
				stat.addLatency(System.currentTimeMillis()-start);
				for(FileInfo info : ret.items) {
					FileAttributes attr = new FileAttributes(info.key, new  CloudFileAttributes(info));
					// A missing filter keeps every file, and a filter returning true drops it;
					// only kept files add to the checkpoint size.
					if (filter == null || filter.filter(attr.name(), attr) == false) {
						files.add(attr);
						cptHelper.addSize(attr.size());
					}
				}
				if (ret.commonPrefixes != null) {
					for (String dir : ret.commonPrefixes) {
						FileAttributes attr = new FileAttributes(dir, new DirAttributes(dir));
						files.add(attr);
					}
				}
				// A null marker is stored as an empty string rather than null.
				if (ret.marker != null) {
					cptHelper.setMarker(ret.marker);
				} else {
					cptHelper.setMarker("");
				}
				// Finished follows the EOF flag of this page. A failed call leaves both the marker
				// and the flag untouched, so the same page is retried.
				cptHelper.setFinished(ret.isEOF());
			} catch (QiniuException e) {
				LogPrint.error("QiNiu listPrifix error:\n" + StringUtils.getStackTrace(e));
				//listing error重试时，不步进cptHelper，所以会一直停留在同一个位置,还不如直接sleep 1s来的实在
				try {
					LogPrint.error("code:" + e.code() + "\nbody:" + (e.response == null ? null : e.response.bodyString()));
					Thread.sleep(1000);
				} catch (Exception e1) {
					LogPrint.error("Thread.sleep InterruptedException:" + StringUtils.getStackTrace(e1));
				}
			} catch (Exception e) {
				LogPrint.error("QiNiu listPrifix error:\n" + e + "\n" + StringUtils.getStackTrace(e));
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
	}
}
