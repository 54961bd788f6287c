/*
 * Tests a path and its attributes, returning true on a match.
 */
package com.aliyun.ossimport.master.filter;

import java.nio.file.attribute.BasicFileAttributes;

public interface Filter {
    boolean filter(String path, BasicFileAttributes attrs);
}
