// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss;

/**
 * An error answered by the store, with an error code such as "NoSuchKey" or "NoSuchBucket".
 */
public class OSSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the SDK's OSSException, this carries no request id or host id.
     */
    private final String errorCode;

    public OSSException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": [" + errorCode + "] " + getMessage();
    }
}
