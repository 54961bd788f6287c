// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.model;

/**
 * A part number with the MD5 hex (upper case) of that part's bytes.
 */
public class PartETag {

    private final int partNumber;
    private final String eTag;

    public PartETag(int partNumber, String eTag) {
        this.partNumber = partNumber;
        this.eTag = eTag;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public String getETag() {
        return eTag;
    }
}
