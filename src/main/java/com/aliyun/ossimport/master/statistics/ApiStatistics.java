/*
 * Tracks request latencies for one API as lifetime totals plus a sliding window of the latest 1000
 * samples. push adds a positive latency to both sums and queues it; once the queue passes 1000 the
 * oldest sample is polled and subtracted, so the recent average covers only the window.
 * Non-positive samples take a queue slot but count in neither sum. clear empties the window and
 * keeps the totals.
 */
package com.aliyun.ossimport.master.statistics;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ApiStatistics {
	String name;
	
	public ApiStatistics(String name) {
		this.name = name;
		this.totalRequest = 0;
		this.totalLatency = 0;
	}
	
	public String getName() {
		return this.name;
	}
	
	public long getTotalRequest() {
		return this.totalRequest;
	}

	public long getAvgLatency() {
		// Integer division: 3 requests totalling 10 ms give 3.
		return this.totalRequest > 0 ? this.totalLatency / this.totalRequest : 0;
	}
	
	public long getRecentLatency() {
		return this.recentRequest > 0 ? this.recentLatency / this.recentRequest : 0;
	}

	final int MAX_RECENT_COUNT = 1000;
	Queue<Long> queue = new ConcurrentLinkedQueue<Long>();
	long totalRequest;
	long totalLatency;
	long recentRequest;
	long recentLatency;
	
	// 增加延迟
	public void addLatency(long latency) {
		push(latency);
	}

	public synchronized void clear() {
		queue.clear();
		this.recentLatency = 0;
		this.recentRequest = 0;
	}
	
	synchronized void push(long latency) {
		queue.offer(latency);
		if (latency > 0) {
			totalLatency += latency;
			totalRequest++;				
			recentLatency += latency;
			recentRequest++;
		}

		if (queue.size() > MAX_RECENT_COUNT) {
			pop();
		}		
	}
	
	void pop() {
		long latency = queue.poll();
		if (latency > 0) {
			this.recentLatency -= latency;
			this.recentRequest--;
		}
	}
	
	public String toString() {
		return "[name=" + name + ", totalRequest=" + totalRequest
				+ ", avgLatency=" + getAvgLatency() + ", recentLatency=" + getRecentLatency() + "]";
	}
}
