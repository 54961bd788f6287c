// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.model;

import java.util.Date;

/**
 * Size, last-modified time and ETag of an object.
 */
public class SimplifiedObjectMeta {

    private final long size;
    private final Date lastModified;
    private final String eTag;

    public SimplifiedObjectMeta(long size, Date lastModified, String eTag) {
        this.size = size;
        this.lastModified = lastModified;
        this.eTag = eTag;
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
