/*
 * Bundles one object's content stream and metadata, plus an optional Closeable that owns the
 * resource underneath the stream.
 */
package com.aliyun.ossimport.worker.data;

import com.aliyun.oss.model.ObjectMetadata;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class Data {
    private InputStream content = null;
    /**
     * Starts as an empty ObjectMetadata, so it is non-null unless setMeta is given null.
     */
    private ObjectMetadata meta = new ObjectMetadata();
    private Closeable closer = null;

    /**
     * Closes only the closer, not content, so a stream set without a closer must be closed by
     * whoever holds it. After a successful close the closer is cleared and a second call does
     * nothing; on IOException it is kept.
     */
    public void close() {
        if (closer != null) {
            try {
                closer.close();
                closer = null;
            } catch (IOException e) {
                //ignore
            }
        }
    }

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }

    public ObjectMetadata getMeta() {
        return meta;
    }

    public void setMeta(ObjectMetadata meta) {
        this.meta = meta;
    }

    public Closeable getCloser() {
        return closer;
    }

    public void setCloser(Closeable closer) {
        this.closer = closer;
    }
}
