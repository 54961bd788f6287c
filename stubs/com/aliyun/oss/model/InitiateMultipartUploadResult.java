// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.model;

public class InitiateMultipartUploadResult {

    private final String uploadId;

    public InitiateMultipartUploadResult(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }
}
