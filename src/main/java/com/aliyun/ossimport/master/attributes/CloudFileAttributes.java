/*
 * Turns object listings from several storage services' SDK types into one BasicFileAttributes view
 * holding only a name, a size and a last-modified time. Callers such as filters can then treat
 * each listed object as a plain regular file. Each constructor copies those three values from its
 * source; every other attribute is fixed or derived from the modified time.
 */
package com.aliyun.ossimport.master.attributes;

import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.ossimport.common.UpYun;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.qiniu.storage.model.FileInfo;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

public class CloudFileAttributes implements BasicFileAttributes {

    /**
     * Stored by each constructor but not returned by any method of this class.
     */
    String name;
    long   fileSize;
    FileTime modifiedTime;

    public CloudFileAttributes(FileInfo fileInfo) {
        this.name = fileInfo.key;
        this.fileSize = fileInfo.fsize;
        // Dividing putTime by 10000 yields milliseconds, e.g. a putTime of 15000000000000000
        // becomes 1500000000000 ms.
        long timestampMilliSeconds = fileInfo.putTime/10000;
        this.modifiedTime = FileTime.from(timestampMilliSeconds, TimeUnit.MILLISECONDS);
    }

    public CloudFileAttributes(OSSObjectSummary objectSummary) {
        this.name = objectSummary.getKey();
        this.fileSize = objectSummary.getSize();
        // The last-modified date is dereferenced directly, so a summary whose date is null makes
        // this constructor throw NullPointerException; the same holds for the other SDK
        // constructors.
        this.modifiedTime = FileTime.from(objectSummary.getLastModified().getTime(), TimeUnit.MILLISECONDS);
    }

    public CloudFileAttributes(BosObjectSummary objectSummary) {
        this.name = objectSummary.getKey();
        this.fileSize = objectSummary.getSize();
        this.modifiedTime = FileTime.from(objectSummary.getLastModified().getTime(), TimeUnit.MILLISECONDS);
    }

    public CloudFileAttributes(Ks3ObjectSummary objectSummary) {
        this.name = objectSummary.getKey();
        this.fileSize = objectSummary.getSize();
        this.modifiedTime = FileTime.from(objectSummary.getLastModified().getTime(), TimeUnit.MILLISECONDS);
    }

    public CloudFileAttributes(S3ObjectSummary objectSummary) {
        this.name = objectSummary.getKey();
        this.fileSize = objectSummary.getSize();
        this.modifiedTime = FileTime.from(objectSummary.getLastModified().getTime(), TimeUnit.MILLISECONDS);
    }

    public CloudFileAttributes(UpYun.FolderItem folderItem) {
        this.name = folderItem.name;
        this.fileSize = folderItem.size;
        this.modifiedTime = FileTime.from(folderItem.date.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Values are stored as given, so a null lastModified makes lastModifiedTime, creationTime and
     * lastAccessTime all return null.
     */
    public CloudFileAttributes(String name, long size, FileTime lastModified) {
        this.name = name;
        this.fileSize = size;
        this.modifiedTime = lastModified;
    }
    
    public CloudFileAttributes(CloudBlob object) {
        this.name = object.getName();
        this.fileSize = object.getProperties().getLength();
        this.modifiedTime = FileTime.from(object.getProperties().getLastModified().getTime(), TimeUnit.MILLISECONDS);
    }
    
    /**
     * Only one timestamp is kept, so creation time and access time both report the modified time.
     */
    @Override
    public FileTime creationTime() {
        return lastModifiedTime();
    }

    @Override
    public Object fileKey() {
        // A listed object has no file key here, and the BasicFileAttributes contract allows null
        // for that.
        return null;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isOther() {
        return false;
    }

    @Override
    public boolean isRegularFile() {
        // Every instance reports itself as a regular file, never a directory, link or other,
        // whatever its source entry was.
        return true;
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public FileTime lastAccessTime() {
        return lastModifiedTime();
    }

    @Override
    public FileTime lastModifiedTime() {
        return modifiedTime;
    }

    @Override
    public long size() {
        return fileSize;
    }
}
