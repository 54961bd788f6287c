package com.aliyun.ossimport.worker.flowcontroller;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Throttles every read through the one limiter that init installs for all streams.
 */
public class FlowControllerInputStream extends FilterInputStream {
    private static volatile BandwidthLimiter limiter = null;

    public static void init(BandwidthLimiter bandwidthLimiter) {
        limiter = bandwidthLimiter;
    }

    public FlowControllerInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0 && limiter != null) {
            limiter.limitNextBytes();
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0 && limiter != null) {
            limiter.limitNextBytes(n);
        }
        return n;
    }
}
