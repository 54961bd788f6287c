/*
 * Walks a COS bucket folder by folder, descending into sub-folders itself. Each list call fetches
 * one page of the current folder, pushes sub-folders onto a stack and appends filtered files to
 * the caller's list. When a folder is exhausted the next one is popped, and the scan is finished
 * once the stack is empty. The traversal position lives only in currentDir, currentMarker and
 * dirStack; the CheckpointHelper carries just the finished flag and the totals.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.master.attributes.CloudFileAttributes;
import com.aliyun.ossimport.master.attributes.FileAttributes;
import com.aliyun.ossimport.master.filter.Filter;
import com.aliyun.ossimport.master.filter.FilterCreator;
import com.aliyun.ossimport.master.statistics.ApiStatistics;
import com.aliyun.ossimport.master.statistics.StatReporter;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.request.ListFolderRequest;
import com.qcloud.cos.sign.Credentials;

import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class CosLister implements FileLister {
    JobConfig config;
    CheckpointHelper cptHelper;
    Filter filter;
    ApiStatistics stat = null;

    COSClient client = null;

    /**
     * The folder being listed and its paging context. They start at the job's source prefix and an
     * empty context, not at the checkpoint's prefix or marker.
     */
    String currentDir = null;
    String currentMarker = null;

    /**
     * Folders still to be listed; popping in last-in, first-out order makes the walk depth-first.
     */
    Stack<String> dirStack = new Stack<>();

    public CosLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        this.config = config;
        this.cptHelper = cptHelper;

        this.filter = FilterCreator.create(this.config);
        this.stat = StatReporter.getInstance().get("CosList");

        this.currentDir = config.getSrcPrefix();
        this.currentMarker = "";

        ClientConfig cosConfig = new ClientConfig();

        // An empty source domain selects region "web"; the same condition later decides whether
        // folder names get a trailing slash.
        if (config.getSrcDomain().isEmpty()) {
            cosConfig.setRegion("web");
        } else {
            cosConfig.setRegion(config.getSrcDomain());
        }

        cosConfig.setConnectionTimeout(GlobalConfig.getSocketTimeout());
        cosConfig.setSocketTimeout(GlobalConfig.getSocketTimeout());

        Credentials cred = new Credentials(config.getAppId(), config.getSrcAccessKey(),
                config.getSrcSecretKey());

        client = new COSClient(cosConfig, cred);
    }

    @Override
    public boolean list(ArrayList<FileAttributes> files) {

        if (!cptHelper.isFinished()) {
            try {
                long start = System.currentTimeMillis();

                ListFolderRequest request = new ListFolderRequest(config.getSrcBucket(), this.currentDir);
                request.setNum(199);
                request.setContext(this.currentMarker);
                String listRet = client.listFolder(request);
                this.stat.addLatency(System.currentTimeMillis() - start);

                JSONObject listFolderJson = new JSONObject(listRet);

                int errorCode = listFolderJson.getInt("code");
                // A non-zero code returns false without sleeping and without touching the state,
                // so the next call repeats this page.
                if (errorCode != 0) {
                    LogPrint.error("list cos dir failed, dir:" + this.currentDir + " errorCode:" + errorCode + " marker:"
                            + this.currentMarker);
                    return false;
                }

                JSONArray jsonArray = listFolderJson.getJSONObject("data").getJSONArray("infos");
                int len = jsonArray.length();

                for (int i = 0; i < len; i++) {
                    JSONObject info = jsonArray.getJSONObject(i);
                    // Entry names are relative to currentDir and are concatenated with it:
                    // currentDir "a/" and name "b" give "a/b".
                    String name = this.currentDir + info.getString("name");

                    // Entries without a filesize are folders. They are queued rather than
                    // returned, filtered or counted; with an empty domain, folder "b" under "a/"
                    // is pushed as "a/b/".
                    if (!info.has("filesize")) {
                        if (config.getSrcDomain().isEmpty()) {
                            this.dirStack.push(name + "/");
                        } else {
                            this.dirStack.push(name);
                        }
                    } else {
                        long fileSize = info.getLong("filesize");
                        long mtime = info.getLong("mtime");
                        // mtime is given in seconds.
                        FileTime ftime = FileTime.from(mtime, TimeUnit.SECONDS);
                        FileAttributes attr = new FileAttributes(name, new CloudFileAttributes(name, fileSize, ftime));

                        if (filter != null && filter.filter(attr.name(), attr)) {
                            continue;
                        } else {
                            files.add(attr);
                            cptHelper.addSize(attr.size());
                        }
                    }
                }

                // Uses has_more if present (finished when false) and otherwise listover (finished
                // when true). If neither key is present, the folder counts as unfinished and
                // paging continues with the returned context.
                boolean finish = false;
                if (listFolderJson.getJSONObject("data").has("has_more")) {
                    finish = !listFolderJson.getJSONObject("data").getBoolean("has_more");
                } else if (listFolderJson.getJSONObject("data").has("listover")) {
                    finish = listFolderJson.getJSONObject("data").getBoolean("listover");
                }

                if (finish) {
                    // Moving to the next folder only resets the context; that folder is listed on
                    // the following call, so this call still returns false.
                    if (this.dirStack.isEmpty()) {
                        cptHelper.setFinished(true);
                    } else {
                        this.currentDir = this.dirStack.pop();
                        this.currentMarker = "";
                    }
                } else {
                    this.currentMarker = listFolderJson.getJSONObject("data").getString("context");
                }
            } catch (Exception e) {
                LogPrint.error("Cos listPrifix error, " + ExceptionUtils.getStackTrace(e));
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
        client.shutdown();
    }
}
