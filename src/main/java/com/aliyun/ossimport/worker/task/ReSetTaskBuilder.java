/*
 * Rebuilds a task configuration around a new list of paths. The constructor copies the task id,
 * target config, task type with its matching source config, job type and several flags from an
 * existing TaskConfig into a fresh builder. Then add appends each object's path with the prefix
 * stripped, while keeping running totals of count, size and path length. build stamps the total
 * size and returns the message, or null after logging each missing required field. getBuilder lets
 * callers set further fields before build.
 */
package com.aliyun.ossimport.worker.task;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;

/**
 * Builds a new task config from an existing one and a new set of paths
 */

public class ReSetTaskBuilder {

    Protocol.TaskConfig config;
    String prefix;
    /**
     * Starts empty, so getLastObj returns "" until the first add.
     */
    String lastObj = "";
    Protocol.TaskConfig.Builder builder;

    public ReSetTaskBuilder(Protocol.TaskConfig config) {
        this.config = config;
        this.builder = Protocol.TaskConfig.newBuilder();
        init();
    }

    public Protocol.TaskConfig.Builder getBuilder() {
        return this.builder;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * The object key must start with the prefix, because the prefix is removed by length alone.
     * For example, prefix "data/" and object "data/a/b.txt" store "a/b.txt". A key shorter than
     * the prefix throws StringIndexOutOfBoundsException.
     */
    public void add(String object, long size) {
        objectCount++;
        objectSize += size;
        lastObj = object;
        String relativePath = object.substring(prefix.length());
        builder.addRelativePath(relativePath);
        // Sums the characters of the stored relative paths, not of the full keys.
        pathLength += relativePath.length();
    }

    public Protocol.TaskConfig build() {
        Protocol.TaskConfig config = null;
        // The total size is set from the sum of sizes added so far, so calling build again after
        // more adds updates it.
        builder.setTotalSize(objectSize);
        // The protobuf builder reports as uninitialized while any required field is unset. In that
        // case each missing field is logged and null is returned.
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
        // The prefix always comes from the local config, whatever the task type.
        setPrefix(this.config.getLocalConfig().getPrefix());
        builder.setTaskId(config.getTaskId());
        builder.setTargetOssConfig(config.getTargetOssConfig());
        // The task type is matched by the lowercase name of the source enum value. "bos" and
        // "baidu" both map to BOS with the BOS config. "http" copies no source config. Any other
        // value leaves the task type and source config unset.
        switch (config.getTaskType().toString().toLowerCase()) {
            case "local":
                builder.setTaskType(Protocol.TaskConfig.TaskType.LOCAL);
                builder.setLocalConfig(this.config.getLocalConfig());
                break;
            case "oss":
                builder.setTaskType(Protocol.TaskConfig.TaskType.OSS);
                builder.setSourceOssConfig(this.config.getSourceOssConfig());
                break;
            case "cos":
                builder.setTaskType(Protocol.TaskConfig.TaskType.COS);
                builder.setCosConfig(this.config.getCosConfig());
                break;
            case "s3":
                builder.setTaskType(Protocol.TaskConfig.TaskType.S3);
                builder.setS3Config(this.config.getS3Config());
                break;
            case "ks3":
                builder.setTaskType(Protocol.TaskConfig.TaskType.KS3);
                builder.setKs3Config(this.config.getKs3Config());
                break;
            case "qiniu":
                builder.setTaskType(Protocol.TaskConfig.TaskType.QINIU);
                builder.setQiniuConfig(this.config.getQiniuConfig());
                break;
            case "youpai":
                builder.setTaskType(Protocol.TaskConfig.TaskType.YOUPAI);
                builder.setYoupaiConfig(this.config.getYoupaiConfig());
                break;
            case "bos":
                builder.setTaskType(Protocol.TaskConfig.TaskType.BOS);
                builder.setBosConfig(this.config.getBosConfig());
                break;
            case "baidu":
                builder.setTaskType(Protocol.TaskConfig.TaskType.BOS);
                builder.setBosConfig(this.config.getBosConfig());
                break;
            case "azure":
                builder.setTaskType(Protocol.TaskConfig.TaskType.AZURE);
                builder.setAzureConfig(this.config.getAzureConfig());
                break;
            case "http":
                builder.setTaskType(Protocol.TaskConfig.TaskType.HTTP);
                break;
            default:
                break;
        }
        // Any job type other than audit becomes IMPORT.
        switch (config.getJobType().toString().toLowerCase()) {
            case "import":
                builder.setJobType(Protocol.TaskConfig.JobType.IMPORT);
                break;
            case "audit":
                builder.setJobType(Protocol.TaskConfig.JobType.AUDIT);
                break;
            default:
                builder.setJobType(Protocol.TaskConfig.JobType.IMPORT);
                break;
        }
        // The source task already carries the last-modify value in milliseconds.
        builder.setLastModify(this.config.getLastModify());
        builder.setSkipExistFile(this.config.getSkipExistFile());
        builder.setDownloadFromCdn(this.config.getDownloadFromCdn());
        builder.setCdnDomain(this.config.getCdnDomain());
        builder.setPbEnd(true);
    }

    /**
     * These counters change only in add, and together with lastObj they describe what has been
     * added so far.
     */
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
