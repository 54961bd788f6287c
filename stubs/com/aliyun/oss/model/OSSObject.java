// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.model;

import java.io.InputStream;

/**
 * An object's content stream and metadata, as returned by getObject.
 */
public class OSSObject {

    /**
     * Not Closeable, unlike the SDK's OSSObject; close the content stream itself.
     */
    private final InputStream objectContent;
    private final ObjectMetadata objectMetadata;

    public OSSObject(InputStream objectContent, ObjectMetadata objectMetadata) {
        this.objectContent = objectContent;
        this.objectMetadata = objectMetadata;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }

    public ObjectMetadata getObjectMetadata() {
        return objectMetadata;
    }
}
