package com.aliyun.ossimport.worker.debugtools;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Same counters as Stat, kept as a separate type.
 */
class Stat2 {
	public AtomicLong pendingCount = new AtomicLong(0);
    public AtomicLong sucCount = new AtomicLong(0);
}
