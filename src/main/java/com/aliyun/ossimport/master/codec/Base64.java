/*
 * Converts strings to and from URL-safe, unpadded, unwrapped Base64 through the Qiniu utility;
 * decode passes the same flags as encode, and both use the default charset.
 */
package com.aliyun.ossimport.master.codec;

public class Base64 {
    public static String encode(String text) {
        return com.qiniu.util.Base64.encodeToString(text.getBytes(), com.qiniu.util.Base64.NO_PADDING | com.qiniu.util.Base64.NO_WRAP | com.qiniu.util.Base64.URL_SAFE);
    }

    public static String decode(String encodeTextBase64) {
        return new String(com.qiniu.util.Base64.decode(encodeTextBase64, com.qiniu.util.Base64.NO_PADDING | com.qiniu.util.Base64.NO_WRAP | com.qiniu.util.Base64.URL_SAFE));
    }
}
