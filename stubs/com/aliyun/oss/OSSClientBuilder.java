// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss;

import com.aliyun.oss.common.auth.DefaultCredentialProvider;

/**
 * Fluent builder for a client. Endpoint, region, credentials and cloud box id are accepted and
 * ignored.
 */
public class OSSClientBuilder {

    public static OSSClientBuilderImpl create() {
        return new OSSClientBuilderImpl();
    }

    public static final class OSSClientBuilderImpl {
        private String endpoint;
        private DefaultCredentialProvider credentialsProvider;
        private ClientConfiguration clientConfiguration;
        private String region;
        private String cloudBoxId;

        public OSSClientBuilderImpl endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public OSSClientBuilderImpl credentialsProvider(DefaultCredentialProvider credentialsProvider) {
            this.credentialsProvider = credentialsProvider;
            return this;
        }

        public OSSClientBuilderImpl clientConfiguration(ClientConfiguration clientConfiguration) {
            this.clientConfiguration = clientConfiguration;
            return this;
        }

        public OSSClientBuilderImpl region(String region) {
            this.region = region;
            return this;
        }

        public OSSClientBuilderImpl cloudBoxId(String cloudBoxId) {
            this.cloudBoxId = cloudBoxId;
            return this;
        }

        public OSS build() {
            String accessKeyId = credentialsProvider == null ? null : credentialsProvider.getAccessKeyId();
            String secretAccessKey = credentialsProvider == null ? null : credentialsProvider.getSecretAccessKey();
            // Region and cloud box id are stored but never passed to the client here, unlike the
            // SDK, which uses them when it builds the client.
            return new OSSClient(endpoint, accessKeyId, secretAccessKey, clientConfiguration);
        }
    }
}
