/*
 * Combines filters with OR: a path matches when any member matches, members are tried in insertion
 * order, and an empty group matches nothing.
 */
package com.aliyun.ossimport.master.filter;

import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

public class FilterGroup implements Filter {

    ArrayList<Filter> filters = new ArrayList<Filter>();

    void add(Filter filter) {
        filters.add(filter);
    }

    @Override
    public boolean filter(String path, BasicFileAttributes attrs) {
        for (Filter filter : filters) {
            // Stops at the first match, so later filters are not called.
            if (filter.filter(path, attrs)) {
                return true;
            }
        }

        return false;
    }
}
