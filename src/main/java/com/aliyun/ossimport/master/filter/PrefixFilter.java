/*
 * Matches paths that begin with the given prefix, compared case-sensitively; the constructor is
 * package-private, so only this package creates one.
 */
package com.aliyun.ossimport.master.filter;

import java.nio.file.attribute.BasicFileAttributes;

public class PrefixFilter implements Filter {

    String prefix;

    PrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean filter(String path, BasicFileAttributes attrs) {
        return path.startsWith(prefix);
    }
}
