/*
 * Lists a BOS bucket one page at a time and keeps its position in the CheckpointHelper it is
 * given. The constructor builds a client from the job's source endpoint and keys. Each list call
 * sends one ListObjects request with the checkpoint's prefix, delimiter and marker, and appends
 * filtered objects and any common prefixes to the caller's list. It then stores the next marker
 * and whether the response was truncated. Callers repeat list until it returns true, after which
 * close shuts the client down.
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
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;

import java.util.ArrayList;

import org.apache.commons.lang3.exception.ExceptionUtils;

class BosLister implements FileLister {

    JobConfig config;
    PathHelper pathHelper;
    CheckpointHelper cptHelper;
    Filter filter;
    ApiStatistics stat = null;

    BosClient client = null;

    /**
     * Page size: each request asks for at most 1000 keys.
     */
    final int LIST_MAX_RET_COUNT = 1000;

    public BosLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        this.config = config;
        this.pathHelper = helper;
        this.cptHelper = cptHelper;

        this.filter = FilterCreator.create(this.config);
        this.stat = StatReporter.getInstance().get("BosList");

        // 初始化一个BosClientConfiguration
        BosClientConfiguration bosConfig = new BosClientConfiguration();

        bosConfig.setCredentials(new DefaultBceCredentials(
                config.getSrcAccessKey(), config.getSrcSecretKey()));

        bosConfig.setEndpoint(config.getSrcDomain());

        client = new BosClient(bosConfig);
    }

    @Override
    public boolean list(ArrayList<FileAttributes> files) {

        if (!cptHelper.isFinished()) {
            try {
                long start = System.currentTimeMillis();

                // 列出所有对象
                ListObjectsRequest req = new ListObjectsRequest(config.getSrcBucket());
                // An empty delimiter gives a flat listing; multi-thread tasks set "/" so that
                // deeper levels come back as common prefixes.
                req.setDelimiter(cptHelper.getDelimiter());
                req.setMarker(cptHelper.getMarker());
                req.setMaxKeys(LIST_MAX_RET_COUNT);
                req.setPrefix(cptHelper.getPrefix());
                ListObjectsResponse ret = client.listObjects(req);

                stat.addLatency(System.currentTimeMillis() - start);

                // 获取指定bucket下的所有Object信息
                for (BosObjectSummary info : ret.getContents()) {
                    FileAttributes attr = new FileAttributes(info.getKey(), new CloudFileAttributes(info));

                    if (filter != null && filter.filter(attr.name(), attr)) {
                        continue;
                    }

                    files.add(attr);
                    // Only kept objects count toward the checkpoint totals, one per object plus
                    // its size.
                    cptHelper.addSize(attr.size());
                }

                // Common prefixes are added as directory entries without filtering or size
                // accounting; the null check guards against a response with no prefix list.
                if (ret.getCommonPrefixes() != null) {
                    for (String dir : ret.getCommonPrefixes()) {
                        FileAttributes attr = new FileAttributes(dir, new DirAttributes(dir));
                        files.add(attr);
                    }
                }

                // A null next marker is stored as an empty string, so the checkpoint never holds
                // null here.
                if (ret.getNextMarker() != null) {
                    cptHelper.setMarker(ret.getNextMarker());
                } else {
                    cptHelper.setMarker("");
                }

                // isTruncated false marks the last page and therefore the end of this prefix.
                cptHelper.setFinished(!ret.isTruncated());

            } catch (Exception e) {
                LogPrint.error("Bos listPrifix error, " + ExceptionUtils.getStackTrace(e));
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return cptHelper.isFinished();
    }

    @Override
    public void saveCheckpoint() {
        cptHelper.saveCheckpoint();
    }

    @Override
    public String toString() {
        return cptHelper.toString();
    }

    @Override
    public void close() {
        // Releases the BOS client; list must not be called afterwards.
        client.shutdown();
    }
}
