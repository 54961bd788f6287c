// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL helpers.
 */
public class HttpUtil {

    /**
     * Percent-encodes a value the way URLs need it: a space becomes "%20" (not "+"), "*" becomes
     * "%2A" and "~" stays as it is. A null value gives "".
     */
    public static String urlEncode(String value, String encoding) {
        if (value == null) {
            return "";
        }
        try {
            String encoded = URLEncoder.encode(value, encoding);
            return encoded.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unsupported encoding: " + encoding, e);
        }
    }
}
