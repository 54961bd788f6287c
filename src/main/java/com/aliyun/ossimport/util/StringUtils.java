package com.aliyun.ossimport.util;

public class StringUtils {
    public static String buildAzureConnectionString(String endpoint, String accountName, String accountKey) {
        StringBuilder storageConnectionStringBuilder = new StringBuilder();
        storageConnectionStringBuilder.append("DefaultEndpointsProtocol=https;");
        storageConnectionStringBuilder.append("AccountName=").append(accountName).append(";");
        storageConnectionStringBuilder.append("AccountKey=").append(accountKey).append(";");
        storageConnectionStringBuilder.append("EndpointSuffix=").append(endpoint).append(";");
        return storageConnectionStringBuilder.toString();
    }
}
