// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss;

import com.aliyun.oss.common.comm.SignVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection settings. They are only kept, since nothing goes over the network.
 */
public class ClientConfiguration {

    private List<String> cnameExcludeList = new ArrayList<String>();
    private int connectionTimeout = 50000;
    private int socketTimeout = 50000;
    private String userAgent = "";
    private SignVersion signatureVersion = SignVersion.V1;

    public List<String> getCnameExcludeList() {
        return cnameExcludeList;
    }

    public void setCnameExcludeList(List<String> cnameExcludeList) {
        this.cnameExcludeList = new ArrayList<String>(cnameExcludeList);
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * This stub starts with an empty user agent, while the SDK's class starts with its own default
     * one.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public SignVersion getSignatureVersion() {
        return signatureVersion;
    }

    public void setSignatureVersion(SignVersion signatureVersion) {
        this.signatureVersion = signatureVersion;
    }
}
