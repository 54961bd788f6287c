/*
 * Assembles one Protocol.TaskConfig that describes a batch of objects to copy. The constructor
 * reads the per-task limits from JobConfig and calls init. init fills the fixed parts: task id
 * from the job name, destination credentials, a source config placed in the field that matches the
 * source type, the job type and copy options. The caller then calls add for each listed object and
 * checks isEnough after each one, then calls build, which writes the accumulated size. Nothing
 * resets the counters, so each task needs its own builder.
 */
package com.aliyun.ossimport.master.task;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.config.JobConfig;

public class ImportTaskBuilder {
    JobConfig config;
    String prefix;
    /**
     * Starts empty so getLastObj returns "" rather than null before the first add.
     */
    String lastObj = "";

    Protocol.TaskConfig.Builder builder;

    /**
     * These starting values are overwritten in the constructor by the JobConfig limits, so the job
     * config decides the real batch bounds.
     */
    long countLimit = 10000;
    long sizeLimit = 10000000000L;
    long pathLengthLimit = 100000;

    public ImportTaskBuilder(JobConfig config) {
        this.config = config;
        builder = Protocol.TaskConfig.newBuilder();
        countLimit = config.getTaskObjectCountLimit();
        sizeLimit = config.getTaskObjectSizeLimit();
        pathLengthLimit = config.getTaskPathLengthLimit();
        // init must run after config is assigned because it reads every value from it, including
        // the default strip prefix.
        init();
    }

    public Protocol.TaskConfig.Builder getBuilder() {
        return builder;
    }

    /**
     * Replaces the source prefix set by init; add strips this prefix from each key, so it must be
     * set before the adds that rely on it.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void add(String object, long size) {
        objectCount++;
        objectSize += size;
        lastObj = object;
        // The key must start with prefix and be at least as long. The stored path is the rest:
        // prefix "data/" and object "data/a/b.txt" give "a/b.txt", which adds 7 to pathLength.
        String relativePath = object.substring(prefix.length());
        builder.addRelativePath(relativePath);
        pathLength += relativePath.length();
    }

    /**
     * True once any one limit is reached; with countLimit 10000, the 10000th add makes it true
     * even if the total size is small. Because the test is >=, one object at or above sizeLimit
     * fills a batch by itself.
     */
    public boolean isEnough() {
        if (objectCount >= countLimit || objectSize >= sizeLimit || pathLength >= pathLengthLimit) {
            return true;
        } else {
            return false;
        }
    }

    public Protocol.TaskConfig build() {
        Protocol.TaskConfig config = null;

        builder.setTotalSize(objectSize);

        // Returns null instead of throwing when a required protobuf field is unset, after logging
        // each missing field; callers must check for null.
        if (!builder.isInitialized()) {
            LogPrint.error("missing required fields:");
            for (String error : builder.findInitializationErrors()) {
                LogPrint.error(error);
            }
            return config;
        }

        config = builder.build();
        return config;
    }

    void init() {
        prefix = config.getSrcPrefix();

        builder.setTaskId(config.getJobName());

        Protocol.CloudConfig.Builder destConfig = Protocol.CloudConfig.newBuilder();
        destConfig.setDomain(config.getDestDomain());
        destConfig.setAccessId(config.getDestAccessKey());
        destConfig.setSecretKey(config.getDestSecretKey());
        destConfig.setBucket(config.getDestBucket());
        destConfig.setPrefix(config.getDestPrefix());

        builder.setTargetOssConfig(destConfig);

        Protocol.CloudConfig.Builder srcConfig = Protocol.CloudConfig.newBuilder();
        srcConfig.setDomain(config.getSrcDomain());
        srcConfig.setAccessId(config.getSrcAccessKey());
        srcConfig.setSecretKey(config.getSrcSecretKey());
        srcConfig.setBucket(config.getSrcBucket());
        srcConfig.setPrefix(config.getSrcPrefix());
        srcConfig.setLastModify(config.getImportSince());
        srcConfig.setAppId(config.getAppId());

        // The source type is trimmed and lower-cased first, so " OSS " selects the oss branch, and
        // "bos" and "baidu" share a branch. "local" gets a LocalConfig holding only the prefix,
        // "http" gets no source config, and any other value sets neither a task type nor a source
        // config.
        switch (config.getSrcType().trim().toLowerCase()) {
            case "qiniu":
                builder.setTaskType(Protocol.TaskConfig.TaskType.QINIU);
                builder.setQiniuConfig(srcConfig);
                break;
            case "oss":
                builder.setTaskType(Protocol.TaskConfig.TaskType.OSS);
                builder.setSourceOssConfig(srcConfig);
                break;
            case "bos":
            case "baidu":
                builder.setTaskType(Protocol.TaskConfig.TaskType.BOS);
                builder.setBosConfig(srcConfig);
                break;
            case "s3":
                builder.setTaskType(Protocol.TaskConfig.TaskType.S3);
                builder.setS3Config(srcConfig);
                break;
            case "cos":
                builder.setTaskType(Protocol.TaskConfig.TaskType.COS);
                builder.setCosConfig(srcConfig);
                break;
            case "azure":
                builder.setTaskType(Protocol.TaskConfig.TaskType.AZURE);
                builder.setAzureConfig(srcConfig);
                break;
            case "youpai":
                builder.setTaskType(Protocol.TaskConfig.TaskType.YOUPAI);
                builder.setYoupaiConfig(srcConfig);
                break;
            case "ks3":
                builder.setTaskType(Protocol.TaskConfig.TaskType.KS3);
                builder.setKs3Config(srcConfig);
                break;
            case "local":
                builder.setTaskType(Protocol.TaskConfig.TaskType.LOCAL);
                Protocol.LocalConfig.Builder localConfig = Protocol.LocalConfig.newBuilder();
                localConfig.setPrefix(config.getSrcPrefix());
                builder.setLocalConfig(localConfig);
                break;
            case "http":
                builder.setTaskType(Protocol.TaskConfig.TaskType.HTTP);
                break;
        }

        // Exact, case-sensitive match: anything other than "audit", including "Audit", yields
        // IMPORT.
        switch (config.getJobType()) {
            case "audit":
                builder.setJobType(Protocol.TaskConfig.JobType.AUDIT);
                break;
            case "import":
            default:
                builder.setJobType(Protocol.TaskConfig.JobType.IMPORT);
                break;
        }

        // The configured value is multiplied by 1000, e.g. 1700 becomes 1700000.
        builder.setLastModify(config.getLastModify() * 1000L);
        builder.setSkipExistFile(config.isSkipExistFile());

        builder.setDownloadFromCdn(config.isDownloadFromCdn());
        builder.setCdnDomain(config.getCdnDomain());


        builder.setPbEnd(true);
    }


    long objectCount = 0;
    long objectSize = 0;
    long pathLength = 0;

    public long getObjectCount() {
        return objectCount;
    }

    public long getObjectSize() {
        return objectSize;
    }

    public String getLastObj() {
        return lastObj;
    }
}
