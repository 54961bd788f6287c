// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.model;

import java.util.List;

/**
 * One page of a listing. The next marker is null when the page is the last one.
 */
public class ObjectListing {

    private final List<OSSObjectSummary> objectSummaries;
    private final List<String> commonPrefixes;
    private final String nextMarker;
    private final boolean truncated;

    public ObjectListing(List<OSSObjectSummary> objectSummaries, List<String> commonPrefixes,
            String nextMarker, boolean truncated) {
        this.objectSummaries = objectSummaries;
        this.commonPrefixes = commonPrefixes;
        this.nextMarker = nextMarker;
        this.truncated = truncated;
    }

    public List<OSSObjectSummary> getObjectSummaries() {
        return objectSummaries;
    }

    public List<String> getCommonPrefixes() {
        return commonPrefixes;
    }

    public String getNextMarker() {
        return nextMarker;
    }

    public boolean isTruncated() {
        return truncated;
    }
}
