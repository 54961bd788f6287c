/*
 * Reads objects and their metadata from an S3-compatible store through the AWS SDK client, with
 * the configured domain as its endpoint. Every call addresses the object at prefix plus relative
 * path in the configured bucket. Size, modification time and metadata each issue their own
 * metadata request. Content comes from getObject, optionally limited to a byte range, and is
 * wrapped by DataBuilder. SDK client exceptions are logged and returned as null.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

public class S3Downloader implements Downloader {
    private Protocol.CloudConfig config = null;
    private AmazonS3 client = null;

    public S3Downloader(Protocol.CloudConfig config) {
        LogPrint.info("new s3 downloader, config:" + config.toString());
        this.config = config;
        // The anonymous credentials read the key pair from config each time the SDK asks for it.
        AWSCredentials credentials = new AWSCredentials() {
            @Override
            public String getAWSSecretKey() {
                return config.getSecretKey();
            }

            @Override
            public String getAWSAccessKeyId() {
                return config.getAccessId();
            }
        };
        ClientConfiguration s3Config = new ClientConfiguration();

        client = new AmazonS3Client(credentials, s3Config);
        // The endpoint comes from the config domain, so any S3-compatible service can be reached,
        // not only the default endpoint.
        client.setEndpoint(config.getDomain());
    }

    private String toObjectKey(String relativePath) {
        // Plain concatenation with no separator added, so the prefix must carry its own trailing
        // "/" when one is wanted.
        return config.getPrefix() + relativePath;
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            com.amazonaws.services.s3.model.ObjectMetadata meta
                    = client.getObjectMetadata(config.getBucket(), key);
            return meta.getLastModified().getTime();
        } catch (AmazonClientException e) {
            e.printStackTrace();
            LogPrint.error("S3 get last modify time failed, bucket:" + config.getBucket()
                    + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Long getSize(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            com.amazonaws.services.s3.model.ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            return meta.getContentLength();
        } catch (AmazonClientException e) {
            e.printStackTrace();
            LogPrint.error("S3 get last size failed, bucket:" + config.getBucket()
                    + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public com.aliyun.oss.model.ObjectMetadata getMeta(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            // MetaBuilder converts the S3 metadata into the OSS ObjectMetadata that callers
            // expect.
            return MetaBuilder.build(meta);
        } catch (AmazonClientException e) {
            e.printStackTrace();
            LogPrint.error("S3 get meta failed, bucket:" + config.getBucket()
                    + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            S3Object object = client.getObject(config.getBucket(), key);
            // The S3Object holds the open content stream, and it is passed on to DataBuilder to
            // build the returned Data.
            return DataBuilder.build(object);
        } catch (AmazonClientException e) {
            LogPrint.error("S3 get inputstream failed, bucket:" + config.getBucket()
                    + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        String key = toObjectKey(relativePath);

        GetObjectRequest getObjectRequest = new GetObjectRequest(config.getBucket(), key);
        // setRange takes inclusive bounds: start 100 and end 199 fetch 100 bytes.
        getObjectRequest.setRange(start, end);
        try {
            S3Object object = client.getObject(getObjectRequest);
            return DataBuilder.build(object);
        } catch (AmazonClientException e) {
            LogPrint.error("S3 get inputstream failed, bucket:" + config.getBucket()
                    + " key:" + key + " Exception:" + e);
            return null;
        }
    }
}
