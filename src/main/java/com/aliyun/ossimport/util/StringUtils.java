/*
 * Holds two string helpers: one renders a Throwable's stack trace as text, and one builds a
 * storage connection string.
 */
package com.aliyun.ossimport.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes into the StringWriter, so the result matches what would be
        // printed to stderr.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }


    /**
     * Appends four key=value pairs, each ending in ";", with the protocol fixed to https; for
     * example, endpoint "s", name "a" and key "k" give
     * "DefaultEndpointsProtocol=https;AccountName=a;AccountKey=k;EndpointSuffix=s;".
     */
    public static String buildAzureConnectionString(String endpoint, String accountName, String accountKey) {
        StringBuilder storageConnectionStringBuilder = new StringBuilder();
        storageConnectionStringBuilder.append("DefaultEndpointsProtocol=https;");
        storageConnectionStringBuilder.append("AccountName=").append(accountName).append(";");
        storageConnectionStringBuilder.append("AccountKey=").append(accountKey).append(";");
        storageConnectionStringBuilder.append("EndpointSuffix=").append(endpoint).append(";");
        return storageConnectionStringBuilder.toString();
    }
}
