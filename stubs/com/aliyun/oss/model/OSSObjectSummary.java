// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.model;

import java.util.Date;

/**
 * One object in a listing. The key is URL-encoded when the listing asked for "url" encoding.
 */
public class OSSObjectSummary {

    private final String bucketName;
    private final String key;
    private final long size;
    private final Date lastModified;
    private final String eTag;

    public OSSObjectSummary(String bucketName, String key, long size, Date lastModified, String eTag) {
        this.bucketName = bucketName;
        this.key = key;
        this.size = size;
        this.lastModified = lastModified;
        this.eTag = eTag;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public long getSize() {
        return size;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getETag() {
        return eTag;
    }
}
