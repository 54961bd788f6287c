/*
 * Copies one source object, read through a Downloader, into an OSS bucket under the configured key
 * prefix. upload first requires the source size, and may skip the object when the target already
 * has the same size and a modification time at or after the source's. It then uses a single put
 * below 150 MiB and a multipart upload otherwise. When MD5 recording is on, bytes are hashed as
 * they stream, and the finished object is copied onto itself with an added "md5" user metadata
 * entry. The metadata lookups return null on failure instead of throwing.
 */
package com.aliyun.ossimport.worker.uploader;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.SimplifiedObjectMeta;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.downloader.Downloader;
import com.aliyun.ossimport.worker.md5.Md5InputStream;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

public class OssUploader implements Uploader {

	/**
	 * Sizes of 150 MiB or more take the multipart path; anything smaller goes through one
	 * putObject call.
	 */
	private static final long MULTI_PART_MIN_SIZE = 150*1024*1024L;
	/**
	 * Default part size; multiUpload enlarges parts when this size would give 10000 or more of
	 * them.
	 */
	private static final long PART_SIZE = 50*1024*1024L;
	/**
	 * User metadata name under which the lowercase hex MD5 of the whole object is stored.
	 */
	private static final String OSS_USER_META_MD5 = "md5";

	private Protocol.CloudConfig ossConfig = null;
	private Protocol.TaskConfig taskConfig = null;
	private OSSClient client = null;
	/**
	 * Read once when the instance is created, so later changes to the global setting do not affect
	 * an existing uploader.
	 */
	private boolean recordMd5 = GlobalConfig.isRecordMd5();

	public OssUploader(Protocol.TaskConfig taskConfig) {
		this.taskConfig = taskConfig;
		this.ossConfig = taskConfig.getTargetOssConfig();
		LogPrint.info("new oss uploader, config:"+ossConfig.toString());
		ClientConfiguration conf = new ClientConfiguration();
		List<String> cnameExcludeList = new ArrayList<String>();
		String excludeItem = ossConfig.getDomain().replaceFirst("https://", "").replaceFirst("http://", "").replaceAll("/$", "");
		cnameExcludeList.add(excludeItem);
		conf.setCnameExcludeList(cnameExcludeList);
		conf.setConnectionTimeout(GlobalConfig.getSocketTimeout());
		conf.setSocketTimeout(GlobalConfig.getSocketTimeout());
		conf.setUserAgent("ossimport2.0");
		this.client = new OSSClient(ossConfig.getDomain(), ossConfig.getAccessId(), ossConfig.getSecretKey(), conf);
	}

	@Override
	protected void finalize() throws Throwable {
		if(this.client != null) {
			this.client.shutdown();
		}
		super.finalize();
	}

	@Override
	public Protocol.CloudConfig getConfig() {
		return this.ossConfig;
	}

	@Override
	public Long getLastModifyTime(String cloudRelativePath) {
		String key = toObjectKey(cloudRelativePath);
		try {
			 SimplifiedObjectMeta meta = client.getSimplifiedObjectMeta(ossConfig.getBucket(), key);
			 return meta.getLastModified().getTime();
		} catch (Exception e) {
			e.printStackTrace();
			LogPrint.error("Oss get last modify time failed, bucket:"+this.ossConfig.getBucket()+ " key:"+key+" Exception:"+e);
		}
		return null;
	}

	@Override
	public Long getSize(String cloudRelativePath) {
		String key = toObjectKey(cloudRelativePath);
		try {
			 SimplifiedObjectMeta meta = client.getSimplifiedObjectMeta(ossConfig.getBucket(), key);
			 return meta.getSize();
		} catch (Exception e) {
			e.printStackTrace();
			LogPrint.error("Oss get last size failed, bucket:"+this.ossConfig.getBucket()+ " key:"+key+" Exception:"+e);
		}
		return null;
	}

	/**
	 * Unlike getSize, this swallows failures without logging, and upload treats null (absent
	 * object or failed lookup) as "not uploaded yet".
	 */
	public SimplifiedObjectMeta tryGetSimplifiedObjectMeta(String cloudRelativePath) {
		String key = toObjectKey(cloudRelativePath);
		try {
			 return client.getSimplifiedObjectMeta(ossConfig.getBucket(), key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Plain concatenation with no separator added: prefix "dir/" and path "a.txt" give
	 * "dir/a.txt".
	 */
	private String toObjectKey(String cloudPath) {
		return this.ossConfig.getPrefix()+cloudPath;
	}

	@Override
	public boolean upload(Downloader downloader, String cloudPath) {
		String key = toObjectKey(cloudPath);
		Long size = downloader.getSize(cloudPath);
		if (size == null) {
			LogPrint.error("oss upload failed, because downloader get size failed! key:"+key);
			return false;
		}

		/*if skip exist file, check exist*/
		if (this.taskConfig.getSkipExistFile()) {
			Long lastModifyTime = downloader.getLastModifyTime(cloudPath);
			if(lastModifyTime == null) {
				LogPrint.error("oss upload failed, because downloader get last modify time failed! key:"+key);
				return false;
			}
			SimplifiedObjectMeta objectMeta = tryGetSimplifiedObjectMeta(cloudPath);
			// Example: a 100-byte source modified at 5000 ms and a 100-byte target modified at
			// 6000 ms give a skip; a target at 4000 ms is uploaded again.
			if (objectMeta != null && objectMeta.getSize() == size.longValue() && objectMeta.getLastModified().getTime() >= lastModifyTime.longValue()) {
				LogPrint.info("skip object:"+cloudPath);
				return true;
			}
		}
			
		/*single part upload*/
		if(size < MULTI_PART_MIN_SIZE) {
			return singleUpload(downloader, cloudPath, size);
		} 
		/*multi part upload*/
		try {
			return multiUpload(downloader, cloudPath, size);
		} catch(Exception e) {
			e.printStackTrace();
			LogPrint.error("UploadFile: "+key+"  error.ErrorMsg: "+e);
			return false;
		}
	}

	/**
	 * Reads the whole object through one stream; the finally block closes the content and the Data
	 * on every path, including the early failure return.
	 */
	private boolean singleUpload(Downloader downloader, String cloudPath, long size) {
		String key = toObjectKey(cloudPath);
		Data data = null;
		try {
			data = downloader.getData(cloudPath);
			if(data == null) {
				LogPrint.error("oss upload failed, because downloader get inputstream failed! key:"+key);
				return false;
			}
			if(!this.recordMd5) {
				client.putObject(this.ossConfig.getBucket(), key, data.getContent(), data.getMeta());
			} else {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				// The wrapper updates the digest as putObject consumes the stream, so the digest
				// is only complete after putObject returns.
				Md5InputStream in = new Md5InputStream(data.getContent(), digest);
				client.putObject(this.ossConfig.getBucket(), key, in, data.getMeta());
				String md5 = Hex.encodeHexString(in.getDigest().digest());
				data.getMeta().addUserMetadata(OSS_USER_META_MD5, md5);
				// At this point the content is already stored; the result only reports whether the
				// md5 metadata could be added.
				return setObjectMeta(this.ossConfig.getBucket(), key, data.getMeta(), GlobalConfig.getPartRetry());
			}
			return true;
		} catch (OSSException | ClientException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			LogPrint.error("oss upload failed, key:"+key+" Exception:"+e);
		} finally {
			if(data != null) {
				IOUtils.closeQuietly(data.getContent());
				data.close();
			}
		}
		return false;
	}

	/**
	 * Parts are fetched and uploaded one after another; the multipart upload starts lazily with
	 * the first fetched part, so its metadata comes from that part's Data.
	 */
	private boolean multiUpload(Downloader downloader, String cloudPath, long size) throws IOException {
		/*init record md5*/
		MessageDigest digest = null;
		ObjectMetadata meta = null;
		if (this.recordMd5) {
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
			}
		}
		
		/*init part size*/
		String key = toObjectKey(cloudPath);
		String etag = null;
		// Example: 200 MiB gives 4 parts of 50 MiB and 160 MiB gives 3 full parts plus 10 MiB; a
		// size needing 10000 or more 50 MiB parts is split into size/9999-byte parts, giving at
		// most 10000.
		long maxPartSize = (size/PART_SIZE) >= 10000 ? size/9999 : PART_SIZE;
		int partCount = (int)(size/maxPartSize);
		if(size%maxPartSize != 0) {
			partCount += 1;
		}
		
		/*do multi part uploads*/
		List<PartETag> partETags = new ArrayList<>();
		InitiateMultipartUploadResult initiateMultipartUploadResult = null;
		int retryTimes = 0;
		for (int i = 0; i < partCount; i++) {
			/*upload part*/
			long start = maxPartSize * i;
			// Every part is maxPartSize except the last, which takes the remainder.
			long partSize = (maxPartSize < size-start)?maxPartSize:(size-start);
			// The end offset is inclusive, as the ranged getData call expects.
			long end = start + partSize - 1;
			Data data = null;
			// A null from the downloader is retried up to getPartRetry times before the whole
			// upload fails.
			for(int r=0; r<GlobalConfig.getPartRetry(); r++) {
				data = downloader.getData(cloudPath, start, end);
				if(data == null) {
					continue;
				}
				break;
			}
			System.out.println(new Date().toString()+" "+start+" "+end+" "+size);
			if(data == null) {
				LogPrint.error("uploadPart: "+key+"  error! Beacause of downloader get inputstream failed, start:"+start+" end:"+end);
				if(initiateMultipartUploadResult != null) {
					abortMultipartUpload(key, initiateMultipartUploadResult);
				}
				return false;
			}

			// The first ETag seen becomes the reference; a different ETag on a later part means
			// the source changed mid-transfer, so the upload is aborted.
			if(etag == null && data.getMeta() != null) {
				etag = data.getMeta().getETag();
			}
			/*check source object etag*/
			if(etag != null && !etag.equals(data.getMeta().getETag())) {
				LogPrint.error("uploadPart:"+key+" error! source object's etag changed, old etag:"+etag+" new etag:"+data.getMeta().getETag());
				if(data.getContent() != null) {
					data.getContent().close();
				}
				data.close();
				if(initiateMultipartUploadResult != null) {
					abortMultipartUpload(key, initiateMultipartUploadResult);
				}
				return false;
			}
			
			/*multi part uploads init*/
			if(initiateMultipartUploadResult == null) {
				try {
					meta = data.getMeta();
					InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(this.ossConfig.getBucket(), key, meta);
					initiateMultipartUploadResult = client.initiateMultipartUpload(initiateMultipartUploadRequest);
				} catch (OSSException | ClientException e) {
					if(data.getContent() != null) {
						data.getContent().close();
					}
					data.close();
					throw e;
				}
			}
			
			UploadPartRequest uploadPartRequest = new UploadPartRequest();
			uploadPartRequest.setBucketName(this.ossConfig.getBucket());
			uploadPartRequest.setKey(key);
			uploadPartRequest.setUploadId(initiateMultipartUploadResult.getUploadId());
			if(!this.recordMd5) {
				uploadPartRequest.setInputStream(data.getContent());
			} else {
				try {
					// Each attempt hashes into a clone of the digest left by the last successful
					// part, so bytes from a failed attempt never reach the running hash.
					uploadPartRequest.setInputStream(new Md5InputStream(data.getContent(), (MessageDigest)digest.clone()));
				} catch (CloneNotSupportedException e1) {
				}
			}
			uploadPartRequest.setPartSize(partSize);
			uploadPartRequest.setPartNumber(i+1);
			
			try {
				UploadPartResult uploadPartResult = client.uploadPart(uploadPartRequest);
				partETags.add(uploadPartResult.getPartETag());
				// The retry counter resets after every successful part, so getPartRetry bounds
				// consecutive failures of one part, not failures across the whole upload.
				retryTimes = 0;
				if(this.recordMd5) {
					// Only after a successful upload is the clone adopted as the running digest.
					digest = ((Md5InputStream)uploadPartRequest.getInputStream()).getDigest();
				}
			} catch (OSSException | ClientException e) {
				e.printStackTrace();
				LogPrint.error("uploadPart: "+key+"  error. retryTimes:"+retryTimes+" ErrorMsg: "+e);
				retryTimes += 1;
				if(retryTimes >= GlobalConfig.getPartRetry()) {
					abortMultipartUpload(key, initiateMultipartUploadResult);
					return false;
				}
				/*upload part failed and retry*/
				i -=1;
				continue;
			} finally {
				data.close();
			}
		}
		
		/*complete multi part uploads*/	
		CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(this.ossConfig.getBucket(),
				key, initiateMultipartUploadResult.getUploadId(), partETags);
		// When every attempt fails, the loop leaves retryTimes equal to getPartRetry, and the check
		// below uses that to abort.
		for(retryTimes=0; retryTimes<GlobalConfig.getPartRetry(); retryTimes++) {
			try {
				client.completeMultipartUpload(completeMultipartUploadRequest);
			} catch (OSSException | ClientException e) {
				e.printStackTrace();
				LogPrint.error("completeMultipartUpload: "+key+"  error. retryTimes:"+retryTimes+" ErrorMsg: "+e);
				continue;
			}
			break;
		}
		/*complete multi part uploads failed and abort also*/
		if(retryTimes>=GlobalConfig.getPartRetry()) {
			abortMultipartUpload(key, initiateMultipartUploadResult);
			return false;
		}
		
		/*set  user meta md5*/
		if(this.recordMd5) {
			// The digest now covers every part in order, so this is the MD5 of the whole object.
			String md5 = Hex.encodeHexString(digest.digest());
			meta.addUserMetadata(OSS_USER_META_MD5, md5);
			return setObjectMeta(this.ossConfig.getBucket(), key, meta, GlobalConfig.getPartRetry());
		}
		return true;
	}
	
	private void abortMultipartUpload(String key, InitiateMultipartUploadResult initiateMultipartUploadResult) {
		client.abortMultipartUpload(new AbortMultipartUploadRequest(this.ossConfig.getBucket(), key, initiateMultipartUploadResult.getUploadId()));
	}

	/**
	 * Returns true on the first successful copy and false after retry failed attempts; a retry of
	 * zero or less returns false at once.
	 */
	private boolean setObjectMeta(String bucket, String key, ObjectMetadata meta, int retry) {
		for(int i=0; i<retry; i++) {
			try {
				// Copying the object onto itself with new metadata replaces its metadata without
				// uploading the content again.
				CopyObjectRequest copyObjectRequest = new CopyObjectRequest(this.ossConfig.getBucket(), key, this.ossConfig.getBucket(), key);
				copyObjectRequest.setNewObjectMetadata(meta);
				client.copyObject(copyObjectRequest);
			} catch (OSSException | ClientException e) {
				e.printStackTrace();
				LogPrint.error("copyObject: "+key+"  error. retryTimes:"+i+" ErrorMsg: "+e);
				continue;
			}
			return true;
		}
		return false;
	}

	@Override
	public ObjectMetadata getMeta(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
			return client.getObjectMetadata(this.ossConfig.getBucket(), key);
		} catch (Exception e) {
			e.printStackTrace();
			LogPrint.error("Oss get meta failed, bucket:"+this.ossConfig.getBucket()+ " key:"+key+" Exception:"+e);
		}
		return null;
	}

	/**
	 * Feeds byte 11, clones the digest, then feeds byte 12 to both, so the two printed hashes are
	 * identical, showing that a clone continues independently from the same state.
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException, CloneNotSupportedException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update((byte)11);
		MessageDigest digest2 = (MessageDigest)digest.clone();
		digest.update((byte)12);
		digest2.update((byte)12);

		System.out.println(Hex.encodeHexString(digest.digest()));
		System.out.println(Hex.encodeHexString(digest2.digest()));
	}
}
