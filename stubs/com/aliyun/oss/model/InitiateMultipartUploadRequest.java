// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.model;

/**
 * Starts a multipart upload; the metadata is given to the object when the upload completes.
 */
public class InitiateMultipartUploadRequest {

    private final String bucketName;
    private final String key;
    private final ObjectMetadata objectMetadata;

    public InitiateMultipartUploadRequest(String bucketName, String key, ObjectMetadata objectMetadata) {
        this.bucketName = bucketName;
        this.key = key;
        this.objectMetadata = objectMetadata;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public ObjectMetadata getObjectMetadata() {
        return objectMetadata;
    }
}
