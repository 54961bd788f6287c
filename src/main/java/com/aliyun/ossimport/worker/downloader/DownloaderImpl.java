/*
 * Wraps one concrete downloader picked from the task type and retries each call when that
 * downloader returns null, so callers see null only after every attempt has failed. Each of the
 * five methods runs the same loop: call the inner downloader, return the first non-null result,
 * otherwise try again without any delay. YOUPAI tasks choose between a CDN reader and the regular
 * reader based on the download-from-CDN flag. A task type with no matching case logs an error and
 * ends the whole process.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.data.Data;

public class DownloaderImpl implements Downloader {

    /**
     * The one source-specific implementation that every method delegates to. It is set once by the
     * first constructor and each case passes in its own section of the task config.
     */
    private Downloader downloader = null;
    /**
     * Number of extra attempts after the first call, so each operation makes retryTimes + 1 calls
     * at most.
     */
    private int retryTimes;

    public DownloaderImpl(Protocol.TaskConfig taskConfig, int retryTimes) {
        this.retryTimes = retryTimes;
        switch(taskConfig.getTaskType()) {
            case QINIU:
                downloader = new QiniuDownloader(taskConfig.getQiniuConfig());
                break;
            case S3:
                downloader = new S3Downloader(taskConfig.getS3Config());
                break;
            case YOUPAI:
                // Only YOUPAI checks the CDN flag. CdnDownloader gets the whole task config, not
                // just the YOUPAI section.
                if (taskConfig.getDownloadFromCdn()) {
                    downloader = new CdnDownloader(taskConfig);
                } else {
                    downloader = new YoupaiDownloader(taskConfig.getYoupaiConfig());
                }
                break;
            case OSS:
                downloader = new OssDownloader(taskConfig.getSourceOssConfig());
                break;
            case BOS:
                downloader = new BosDownloader(taskConfig.getBosConfig());
                break;
            case LOCAL:
                downloader = new LocalDownloader(taskConfig.getLocalConfig());
                break;
            case HTTP:
                downloader = new HttpDownloader(taskConfig.getHttpConfig());
                break;
            case KS3:
                downloader = new Ks3Downloader(taskConfig.getKs3Config());
                break;
            case COS:
                downloader = new CosDownloader(taskConfig.getCosConfig());
                break;
            case AZURE:
                downloader = new AzureBlobDownloader(taskConfig.getAzureConfig());
                break;
            // Unknown types stop the JVM with status -1 instead of leaving downloader null.
            default:
            	LogPrint.error("not implement downloader type");
                System.exit(-1);
        }
    }
    
    /**
     * Every task type reaches the default branch here, so this constructor always logs and exits.
     * retryTimes and downloader are never assigned.
     */
    public DownloaderImpl(Protocol.TaskConfig.TaskType taskType, Protocol.FtpConfig ftpConfig) {
        switch(taskType) {
            default:
            	LogPrint.error("not implement downloader type");
                System.exit(-1);
        }
    }
    
    @Override
    public Long getLastModifyTime(String relativePath) {
        Long lastModify = null;
        
        // Because of the post-increment, retryTimes = 2 goes call, 0<2, call, 1<2, call, 2<2 stop,
        // which is three calls. retryTimes = 0 gives exactly one call. Only a null result counts
        // as a failure, and an exception from the inner downloader leaves this method at once.
        int retry = 0;
        do {
            lastModify = downloader.getLastModifyTime(relativePath);
            if (lastModify != null) {
                return lastModify;
            }
        } while (retry++ < retryTimes);
        
        // Logged only once, after all attempts are used up.
        LogPrint.error("DownloaderImpl getLastModifyTime Failed, relativePath:" + relativePath);
        
        return null;
    }

    @Override
    public Long getSize(String relativePath) {
        Long size = null;
        
        int retry = 0;
        do {
            size = downloader.getSize(relativePath);
            if (size != null) {
                return size;
            }
        } while (retry++ < retryTimes);
        
        LogPrint.error("DownloaderImpl getSize Failed, relativePath:" + relativePath);
        
        return null;
    }
    
    @Override
    public ObjectMetadata getMeta(String relativePath) {
        // Same retry loop as above, but a final failure returns null without logging.
        int retry = 0;
        do {
            com.aliyun.oss.model.ObjectMetadata meta = downloader.getMeta(relativePath);
            if (meta != null) {
                return meta;
            }
        } while (retry++ < retryTimes);
        return null;
    }

    @Override
    public Data getData(String relativePath) {
        int retry = 0;
        do {
            Data data = downloader.getData(relativePath);
            if (data != null) {
                return data;
            }
        } while (retry++ < retryTimes);
        return null;
    }
    
    @Override
    public Data getData(String relativePath, long start, long end) {
        // The same start and end are sent on every attempt, so a retry asks for the whole range
        // again.
        int retry = 0;
        do {
            Data data = downloader.getData(relativePath, start, end);
            if (data != null) {
                return data;
            }
        } while (retry++ < retryTimes);
        return null;
    }
}
