/*
 * Matches entries last modified at or before a cutoff time, ignoring the path entirely.
 */
package com.aliyun.ossimport.master.filter;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public class TimeFilter implements Filter {

    FileTime before;

    public TimeFilter (FileTime before) {
        this.before = before;
    }

    @Override
    public boolean filter(String path, BasicFileAttributes attrs) {
        FileTime lastModifiedFileTime = attrs.lastModifiedTime();
        // An entry modified exactly at the cutoff also matches, since compareTo then returns 0.
        if (lastModifiedFileTime.compareTo(before) <= 0) {
            return true;
        }
        return false;
    }
}
