package com.aliyun.ossimport.master.attributes;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

/**
 * Attributes of a common prefix reported by a lister. It is a directory of size 0 whose times are
 * the moment it was listed, so a time filter never drops it.
 */
public class DirAttributes implements BasicFileAttributes {

    String name;
    FileTime listedTime = FileTime.fromMillis(System.currentTimeMillis());

    public DirAttributes(String name) {
        this.name = name;
    }

    @Override
    public FileTime creationTime() {
        return listedTime;
    }

    @Override
    public Object fileKey() {
        return name;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public boolean isOther() {
        return false;
    }

    @Override
    public boolean isRegularFile() {
        return false;
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public FileTime lastAccessTime() {
        return listedTime;
    }

    @Override
    public FileTime lastModifiedTime() {
        return listedTime;
    }

    @Override
    public long size() {
        return 0;
    }
}
