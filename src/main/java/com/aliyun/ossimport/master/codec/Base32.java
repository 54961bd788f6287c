/*
 * Converts strings to and from Base32 text with one shared commons-codec instance, using the
 * platform default charset both ways.
 */
package com.aliyun.ossimport.master.codec;

public class Base32 {

    static org.apache.commons.codec.binary.Base32 base32 = new org.apache.commons.codec.binary.Base32();

    public static String encode(String text) {
        return base32.encodeAsString(text.getBytes());
    }

    public static String decode(String encodeTextBase32) {
        return new String(base32.decode(encodeTextBase32));
    }
}
