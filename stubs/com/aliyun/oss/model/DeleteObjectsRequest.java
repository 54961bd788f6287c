// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes several objects of one bucket.
 */
public class DeleteObjectsRequest {

    private final String bucketName;
    private List<String> keys = new ArrayList<String>();

    public DeleteObjectsRequest(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        // No checks here; the SDK rejects an empty key list and more than 1000 keys.
        this.keys = new ArrayList<String>(keys);
    }
}
