/*
 * Pairs a name with another BasicFileAttributes instance and forwards every attribute query to it
 * unchanged, so code handling entries can carry the name with them. The wrapped object is stored
 * as given; if it is null, every attribute query throws NullPointerException.
 */
package com.aliyun.ossimport.master.attributes;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public class FileAttributes implements BasicFileAttributes {

    String               name;
    BasicFileAttributes delegator;

    public FileAttributes(String name, BasicFileAttributes attrs) {
        this.name = name;
        this.delegator = attrs;
    }

    /**
     * The name is the only value this wrapper adds and is returned exactly as passed in.
     */
    public String name() {
        return name;
    }

    @Override
    public FileTime creationTime() {
        return delegator.creationTime();
    }

    @Override
    public Object fileKey() {
        return delegator.fileKey();
    }

    @Override
    public boolean isDirectory() {
        return delegator.isDirectory();
    }

    @Override
    public boolean isOther() {
        return delegator.isOther();
    }

    @Override
    public boolean isRegularFile() {
        return delegator.isRegularFile();
    }

    @Override
    public boolean isSymbolicLink() {
        return delegator.isSymbolicLink();
    }

    @Override
    public FileTime lastAccessTime() {
        return delegator.lastAccessTime();
    }

    @Override
    public FileTime lastModifiedTime() {
        return delegator.lastModifiedTime();
    }

    @Override
    public long size() {
        return delegator.size();
    }
}
