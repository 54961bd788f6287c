// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss;

/**
 * The settings handed to OSSClientBuilder; the same as ClientConfiguration.
 */
public class ClientBuilderConfiguration extends ClientConfiguration {
}
