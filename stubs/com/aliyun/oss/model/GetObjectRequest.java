// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.model;

/**
 * Reads an object, or a byte range of it.
 */
public class GetObjectRequest {

    private final String bucketName;
    private final String key;
    private long[] range;

    public GetObjectRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    /**
     * Both ends inclusive, like an HTTP Range. An end of -1 reads to the end; a start of -1 reads
     * the last "end" bytes. A range that does not fit the object gives the whole object.
     */
    public void setRange(long start, long end) {
        this.range = new long[] {start, end};
    }

    public long[] getRange() {
        return range;
    }
}
