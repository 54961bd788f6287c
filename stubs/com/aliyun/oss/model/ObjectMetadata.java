// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.model;

import com.aliyun.oss.common.utils.CaseInsensitiveMap;
import com.aliyun.oss.common.utils.DateUtil;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object's headers (looked up ignoring case) plus its user metadata.
 */
public class ObjectMetadata {

    private final Map<String, Object> metadata = new CaseInsensitiveMap<Object>();
    private Map<String, String> userMetadata = new LinkedHashMap<String, String>();

    public void setHeader(String name, Object value) {
        metadata.put(name, value);
    }

    /**
     * All headers, read-only; keys are matched ignoring case.
     */
    public Map<String, Object> getRawMetadata() {
        return Collections.unmodifiableMap(metadata);
    }

    public Map<String, String> getUserMetadata() {
        return userMetadata;
    }

    /**
     * Replaces the user metadata with a copy of the given map; null clears it.
     */
    public void setUserMetadata(Map<String, String> userMetadata) {
        this.userMetadata = new LinkedHashMap<String, String>();
        if (userMetadata != null) {
            this.userMetadata.putAll(userMetadata);
        }
    }

    public void addUserMetadata(String key, String value) {
        userMetadata.put(key, value);
    }

    /**
     * The Content-Length header, or 0 when it is absent.
     */
    public long getContentLength() {
        Object value = metadata.get("Content-Length");
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text is parsed here; the SDK casts the header to Long, so a text value throws
        // ClassCastException there.
        return Long.parseLong(value.toString().trim());
    }

    public void setContentLength(long contentLength) {
        metadata.put("Content-Length", contentLength);
    }

    public String getContentType() {
        return getString("Content-Type");
    }

    public void setContentType(String contentType) {
        metadata.put("Content-Type", contentType);
    }

    public String getContentEncoding() {
        return getString("Content-Encoding");
    }

    public void setContentEncoding(String contentEncoding) {
        metadata.put("Content-Encoding", contentEncoding);
    }

    public String getContentDisposition() {
        return getString("Content-Disposition");
    }

    public void setContentDisposition(String contentDisposition) {
        metadata.put("Content-Disposition", contentDisposition);
    }

    public String getCacheControl() {
        return getString("Cache-Control");
    }

    public void setCacheControl(String cacheControl) {
        metadata.put("Cache-Control", cacheControl);
    }

    public String getETag() {
        return getString("ETag");
    }

    /**
     * The Expires header exactly as it was given.
     */
    public String getRawExpiresValue() {
        return getString("Expires");
    }

    public void setServerSideEncryption(String serverSideEncryption) {
        metadata.put("x-oss-server-side-encryption", serverSideEncryption);
    }

    /**
     * The Last-Modified header; a text value is parsed as an HTTP date, giving null if it cannot
     * be parsed.
     */
    public Date getLastModified() {
        Object value = metadata.get("Last-Modified");
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        // The SDK casts this header to Date instead of parsing text.
        try {
            return DateUtil.parseRfc822Date(value.toString());
        } catch (Exception e) {
            return null;
        }
    }

    public void setLastModified(Date lastModified) {
        metadata.put("Last-Modified", lastModified);
    }

    private String getString(String name) {
        Object value = metadata.get(name);
        return value == null ? null : value.toString();
    }
}
