// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss;

/**
 * A failure on the client side, such as a local read or write error.
 */
public class ClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the SDK's class, this one keeps no error code or request id.
     */
    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
