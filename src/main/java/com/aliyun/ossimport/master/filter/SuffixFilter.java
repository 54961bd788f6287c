/*
 * Matches paths that end with the given suffix, compared case-sensitively on the raw string with
 * no extension parsing.
 */
package com.aliyun.ossimport.master.filter;

import java.nio.file.attribute.BasicFileAttributes;

public class SuffixFilter implements Filter {

    String suffix;

    public SuffixFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean filter(String path, BasicFileAttributes attrs) {
        return path.endsWith(suffix);
    }
}
