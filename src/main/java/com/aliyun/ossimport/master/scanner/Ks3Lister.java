/*
 * Lists a KS3 bucket one page per call for a scan, using a KS3 client over HTTP with path-style
 * access and the global socket timeout. Each list() call sends one request built from the
 * checkpoint helper's prefix, delimiter and marker. It appends objects that pass the filter and
 * any common prefixes as directory entries, then moves the marker forward and sets the finished
 * flag from the truncation flag. Callers repeat list() until it returns true, and saveCheckpoint()
 * persists the progress held in the CheckpointHelper.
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
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.util.ArrayList;

import org.apache.commons.lang3.exception.ExceptionUtils;

class Ks3Lister implements FileLister {
    JobConfig config;
    PathHelper pathHelper;
    CheckpointHelper cptHelper;
    Filter filter;
    ApiStatistics stat = null;
    Ks3Client client = null;
    /**
     * Maximum keys asked for in each list request.
     */
    final int LIST_MAX_RET_COUNT = 1000;

    public Ks3Lister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        this.config = config;
        this.pathHelper = helper;
        this.cptHelper = cptHelper;
        this.filter = FilterCreator.create(this.config);
        stat = StatReporter.getInstance().get("Ks3List");

        Ks3ClientConfig ks3Config = new Ks3ClientConfig();
        ks3Config.setEndpoint(config.getSrcDomain());
        ks3Config.setProtocol(Ks3ClientConfig.PROTOCOL.http);
        ks3Config.setPathStyleAccess(true);
        HttpClientConfig httpcfg = new HttpClientConfig();
        httpcfg.setConnectionTimeOut(GlobalConfig.getSocketTimeout());
        httpcfg.setSocketTimeOut(GlobalConfig.getSocketTimeout());
        ks3Config.setHttpClientConfig(httpcfg);
        this.client = new Ks3Client(config.getSrcAccessKey(), config.getSrcSecretKey(), ks3Config);
    }

    public boolean list(ArrayList<FileAttributes> files) {
        // Once the listing is finished, further calls send no request and return true.
        if(cptHelper.isFinished() == false) {
            try {
                long ticket = System.currentTimeMillis();
                ListObjectsRequest req = new ListObjectsRequest(this.config.getSrcBucket());
                req.setDelimiter(cptHelper.getDelimiter());
                req.setMarker(cptHelper.getMarker());
                req.setMaxKeys(LIST_MAX_RET_COUNT);
                req.setPrefix(cptHelper.getPrefix());
                ObjectListing ret = this.client.listObjects(req);
                stat.addLatency(System.currentTimeMillis() - ticket);

                for (Ks3ObjectSummary info : ret.getObjectSummaries()) {
                    FileAttributes attr = new FileAttributes(info.getKey(), new CloudFileAttributes(info));
                    // The filter returning true drops an object, and a dropped object does not add
                    // to the checkpoint's size total.
                    if (filter != null && filter.filter(attr.name(), attr)) {
                        continue;
                    }
                    files.add(attr);
                    cptHelper.addSize(attr.size());
                }
                if (ret.getCommonPrefixes() != null) {
                    for(String dir : ret.getCommonPrefixes()) {
                        // Common prefixes are added as directory entries and do not add to the
                        // size total.
                        FileAttributes attr = new FileAttributes(dir, new DirAttributes(dir));
                        files.add(attr);
                    }
                }
                cptHelper.setMarker(getMarker(cptHelper.getDelimiter(), ret));
                cptHelper.setFinished(!ret.isTruncated());
            } catch (Exception e) {
                LogPrint.error("Ks3 listPrifix error, " + ExceptionUtils.getStackTrace(e));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return cptHelper.isFinished();
    }

    private String getMarker(String delimiter, ObjectListing ret) {
        // && binds tighter than ||, so this returns "" when ret is null, or when the page had no
        // objects and no next marker.
        if(ret == null || ret.getObjectSummaries().isEmpty() && ret.getNextMarker() == null) {
            return "";
        }
        if(delimiter == null || delimiter.isEmpty()) {
            // Without a delimiter, the next marker is the last key on the page, e.g. a page of
            // keys a/1 to a/9 gives marker a/9.
            return ret.getObjectSummaries().get(ret.getObjectSummaries().size()-1).getKey();
        } else {
            // With a delimiter the server's next marker is used, since the page can end with a
            // common prefix rather than an object.
            return ret.getNextMarker() == null ? "" : ret.getNextMarker();
        }
    }

    public void saveCheckpoint() {
        cptHelper.saveCheckpoint();
    }

    /**
     * The KS3 client is not shut down here.
     */
    public void close() {
        return;
    }

    public String toString() {
        return cptHelper.toString();
    }
}
