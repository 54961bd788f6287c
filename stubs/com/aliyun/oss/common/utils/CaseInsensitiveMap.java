// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.common.utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * A map with String keys that ignores the case of keys, keeping the case first put in.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public CaseInsensitiveMap(Map<String, ? extends V> map) {
        this();
        if (map != null) {
            putAll(map);
        }
    }
}
