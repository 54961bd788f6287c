// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.model;

/**
 * Parameters of one listing call. Empty or null prefix, marker and delimiter mean none; maxKeys
 * defaults to 100 and may be 1 to 1000.
 */
public class ListObjectsRequest {

    private String bucketName;
    private String prefix;
    private String marker;
    private String delimiter;
    private Integer maxKeys;
    private String encodingType;

    public ListObjectsRequest() {
    }

    public ListObjectsRequest(String bucketName) {
        this.bucketName = bucketName;
    }

    public ListObjectsRequest(String bucketName, String prefix, String marker, String delimiter, Integer maxKeys) {
        this.bucketName = bucketName;
        this.prefix = prefix;
        this.marker = marker;
        this.delimiter = delimiter;
        this.maxKeys = maxKeys;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public Integer getMaxKeys() {
        return maxKeys;
    }

    public void setMaxKeys(Integer maxKeys) {
        // No range check here; the SDK's setter throws IllegalArgumentException above 1000.
        this.maxKeys = maxKeys;
    }

    public String getEncodingType() {
        return encodingType;
    }

    /**
     * "url" makes the returned keys, common prefixes and next marker URL-encoded.
     */
    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }
}
