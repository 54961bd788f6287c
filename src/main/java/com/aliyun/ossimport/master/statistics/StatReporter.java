/*
 * Keeps a process-wide registry of named ApiStatistics and, once started, logs every entry each
 * minute from a Timer and then clears its recent window. get creates and registers a statistic on
 * first use, so callers asking for the same name share one instance. start schedules only once,
 * and stop cancels the Timer for good, since a cancelled Timer cannot schedule again.
 */
package com.aliyun.ossimport.master.statistics;

import com.aliyun.ossimport.common.LogPrint;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

// 统计上报
public class StatReporter extends TimerTask {
	final long REPORT_PERIOD = 60 * 1000; // 1分钟上报
	
	static StatReporter  instance = new StatReporter();

	
	public static StatReporter getInstance() {
		return instance;
	}

	StatReporter() {
		
	}
	
	Timer timer = new Timer();
	boolean isRunning = false;
	
	public synchronized void start() {
		if (!isRunning) {
			timer.schedule(this, REPORT_PERIOD, REPORT_PERIOD);
			isRunning = true;
		}
	}
	
	public synchronized void stop() {
		timer.cancel();
	}
	
	Map<String, ApiStatistics> map = new ConcurrentHashMap<String, ApiStatistics>();
	
	public void put(String name, ApiStatistics stat) {
		map.put(name, stat);
	}
	
	/**
	 * Synchronized so two first callers cannot each create and register a separate instance for
	 * one name.
	 */
	public synchronized ApiStatistics get(String name) {
		ApiStatistics stat = null;
		if (map.containsKey(name)) {
			stat = map.get(name);
		} else {
			stat = new ApiStatistics(name);
			map.put(name, stat);
		}

		return stat;
	}
	
	public void remove(String name) {
		 map.remove(name);
	}
	
	public void run() {
		Set<Map.Entry<String, ApiStatistics>> set = map.entrySet();
		for (Map.Entry<String, ApiStatistics> e : set) {
            LogPrint.info(e.getValue().toString());
            e.getValue().clear();
		}
	}
}
