package com.aliyun.ossimport.master.codec;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5 {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text.
     */
    public static String digest(String text) {
        return DigestUtils.md5Hex(text);
    }
}
