// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.common.auth;

/**
 * Holds an access key pair. The keys are accepted and ignored by the local store.
 */
public class DefaultCredentialProvider {

    private final String accessKeyId;
    private final String secretAccessKey;

    public DefaultCredentialProvider(String accessKeyId, String secretAccessKey) {
        // Null or empty keys are kept here; the SDK throws InvalidCredentialsException for them.
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }
}
