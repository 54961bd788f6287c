// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss;

import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.SimplifiedObjectMeta;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;

import java.io.InputStream;

/**
 * The object-store operations the project uses. OSSClient implements them.
 */
public interface OSS {

    ObjectListing listObjects(ListObjectsRequest listObjectsRequest);

    ObjectMetadata getObjectMetadata(String bucketName, String key);

    SimplifiedObjectMeta getSimplifiedObjectMeta(String bucketName, String key);

    OSSObject getObject(String bucketName, String key);

    OSSObject getObject(GetObjectRequest getObjectRequest);

    /**
     * This and the copyObject, deleteObjects and completeMultipartUpload calls below return
     * nothing in this stub, unlike the SDK, where they return result objects.
     */
    void putObject(String bucketName, String key, InputStream input, ObjectMetadata metadata);

    void copyObject(CopyObjectRequest copyObjectRequest);

    void deleteObjects(DeleteObjectsRequest deleteObjectsRequest);

    InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request);

    UploadPartResult uploadPart(UploadPartRequest request);

    void completeMultipartUpload(CompleteMultipartUploadRequest request);

    void abortMultipartUpload(AbortMultipartUploadRequest request);

    void shutdown();
}
