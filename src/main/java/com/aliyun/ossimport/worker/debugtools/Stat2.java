/*
 * Two public counters, pending and succeeded, start at zero and update atomically.
 */
package com.aliyun.ossimport.worker.debugtools;

import java.util.concurrent.atomic.AtomicLong;

class Stat2 {
	public AtomicLong pendingCount = new AtomicLong(0);
    public AtomicLong sucCount = new AtomicLong(0);
}
