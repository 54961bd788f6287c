// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.common.comm;

/**
 * Request signature versions. Kept only as a setting; nothing is signed.
 */
public enum SignVersion {
    V1,
    V4
}
