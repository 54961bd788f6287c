/*
 * Throttles a byte stream to a rate in KB per second by counting reported bytes. Each time one
 * chunk of 1 MiB builds up, it sleeps until the time that chunk should take at the current rate
 * has passed since the previous chunk. Callers report bytes through limitNextBytes as they move
 * them. A rate of zero turns throttling off.
 */
package com.aliyun.ossimport.worker.flowcontroller;

import java.util.concurrent.atomic.AtomicLong;

public class BandwidthLimiter {
	private static Long KB = 1024L;
	private static Long CHUNK_LENGTH = KB * KB;
	private Object lock = new Object();
	private AtomicLong bytesWillBeSentOrReceive = new AtomicLong(0);
	private long lastPieceSentOrReceiveTick = System.nanoTime();
	private int maxRate = 1024; // KB
	/**
	 * Nanoseconds one 1 MiB chunk should take at maxRate. For example, 1024 KB/s gives 1e9 *
	 * 1048576 / (1024 * 1024) = 1e9 ns, one second per chunk.
	 */
	private AtomicLong timeCostPerChunk = new AtomicLong(1000000000L * CHUNK_LENGTH / (maxRate * KB));
	private boolean unlimit = false;
	
	public BandwidthLimiter(int maxRate){
		setMaxRate(maxRate);
	}

	public void setMaxRate(int maxRate) throws IllegalArgumentException {
		if(maxRate < 0) {
			throw new IllegalArgumentException("maxRate can not less than 0");
		}
		this.maxRate = maxRate < 0 ? 0 : maxRate;
		//0 is special process for unlimit;
		if(maxRate == 0) {
			unlimit = true;
		} else {
			unlimit = false;
			timeCostPerChunk.set(1000000000L * CHUNK_LENGTH / (maxRate * KB));
		}
	}
	
	public void limitNextBytes() {
		limitNextBytes(1);
	}
	
	public void limitNextBytes(int len) {
		if(unlimit) {
			return;
		}
		
		// The atomic add lets every thread count without locking. Only a thread that sees the
		// total cross one chunk takes the lock. The re-check inside stops a chunk that another
		// thread already paid for from being slept on twice.
		if(bytesWillBeSentOrReceive.addAndGet(len) >= CHUNK_LENGTH){
			synchronized (lock) {
				if(bytesWillBeSentOrReceive.get() >= CHUNK_LENGTH){
					long nowTick = System.nanoTime();
					// How much sooner than its time budget this chunk finished. For example, a 1e9
					// ns budget with 0.4e9 ns elapsed sleeps 0.6e9 ns, passed as 600 ms plus 0 ns.
					long missedTime = timeCostPerChunk.get() - (nowTick - lastPieceSentOrReceiveTick);
					if(missedTime > 0){
						try {
							Thread.sleep((missedTime/1000000), (int)(missedTime%1000000));
						} catch (InterruptedException e) {
							e.printStackTrace();
							Thread.currentThread().interrupt();
						}					
					}
					// The mark moves to when the sleep should end rather than re-reading the
					// clock, so the next chunk is measured from the end of the interval just paid
					// for.
					lastPieceSentOrReceiveTick = nowTick + (missedTime>0?missedTime:0);
					// One chunk is subtracted rather than the counter being reset, so bytes past
					// the threshold still count toward the next chunk.
					bytesWillBeSentOrReceive.addAndGet(-1 * CHUNK_LENGTH);
				}
			}
		}
	}
}
