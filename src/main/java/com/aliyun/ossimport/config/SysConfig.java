/*
 * Holds system-wide settings: a list of worker hosts and global worker properties. They are loaded
 * either from one local file or from a config directory that holds sys.properties and workers.
 * loadLocalConfig reads one file, fixes the worker list to localhost and leaves credentials empty.
 * load reads both files from the directory and remembers it for later reloads. A work task and a
 * tracker task each keep their own timestamp, so each can detect a changed sys.properties through
 * its own tryReload method; tryReloadWorkersConfig does the same for the workers file.
 * loadSysConfig and loadWorkersConfig apply new values under the write lock, and each getter reads
 * under the read lock, so a getter never observes a reload halfway through.
 */
package com.aliyun.ossimport.config;

import com.aliyun.ossimport.common.LogPrint;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;

public class SysConfig {
	/**
	 * workingDir, workerTaskThreadNum and workerMaxThroughput(KB/s) have no default and must be
	 * present, and the two counts must be integers.
	 */
	public void loadLocalConfig(String configPath) throws IOException {
        this.isLocalMode = true;
		try (InputStream inputStream = new FileInputStream(configPath)) {
			properties.load(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));
		}

		// The file's modification time seeds both reload timestamps, so the first
		// tryReloadWorkSysConfig or tryReloadTrackerSysConfig call reports no change unless the
		// file was edited after loading.
		this.lastSysModifyTime = (new File(configPath)).lastModified();
		this.workTaskConfigLoadTime.set(this.lastSysModifyTime);
		this.trackerTaskConfigLoadTime.set(this.lastSysModifyTime);
		this.workingDir = properties.getProperty("workingDir").trim();
		// Where file.separator is "/", "/data/work" becomes "/data/work/", so callers can append
		// file names directly.
		if (!this.workingDir.endsWith(this.pathSeperator)) {
			this.workingDir = this.workingDir + this.pathSeperator;
		}
		
		workerTaskThreadNum = Integer.valueOf(properties.getProperty("workerTaskThreadNum").trim());
		workerMaxThroughput = Integer.valueOf(properties.getProperty("workerMaxThroughput(KB/s)").trim());
        this.workerAbortWhenUncatchedException = Boolean.valueOf(
                this.getPropertyOrDefault("workerAbortWhenUncatchedException", "true").trim());
        this.workerRecordMd5 = Boolean.valueOf(
                this.getPropertyOrDefault("workerRecordMd5", "false").trim());

        // Local mode has no remote login, so the credentials are empty. socketTimeout is not set
        // on this path and stays 0.
        this.workerUserName = "";
        this.workerPassword = "";
		this.privateKeyFile = "";
        this.dispatcherThreadNum = Integer.valueOf(this.getPropertyOrDefault("dispatcherThreadNum",
                this.defaultDispatcherThreadNum).trim());
		this.sshPort = Integer.valueOf(this.getPropertyOrDefault("sshPort", "22").trim());

		// localhost is the only worker here. tryReloadWorkersConfig returns false in local mode,
		// so this list is never replaced.
		workers.add("localhost");
		checkProperties();
        // The directory is the path with the file name removed. For example,
        // "/opt/conf/sys.properties" becomes "/opt/conf/", which the tryReload methods later join
        // with file names.
        this.configDir = configPath.replace(this.SYS_CONF_FILE_NAME, "");
	}

    /**
     * The timestamps are taken before the files are read, so an edit made during loading produces
     * a new modification time that the next tryReload call picks up. checkProperties runs only
     * after both files are loaded.
     */
    public void load(String dir) throws IOException {
    	String sysConfPath = dir + this.pathSeperator + this.SYS_CONF_FILE_NAME;
        this.lastSysModifyTime = (new File(sysConfPath)).lastModified();
    	this.workTaskConfigLoadTime.set(this.lastSysModifyTime);
        this.trackerTaskConfigLoadTime.set(this.lastSysModifyTime);
        loadWorkersConfig(dir);
        loadSysConfig(dir);

        checkProperties();
        this.configDir = dir;
    }

    /**
     * Every line not starting with "#" becomes a worker, trimmed; blank lines are skipped.
     */
    public void loadWorkersConfig(String dir) throws IOException {
    	String workersFilePath = dir + this.pathSeperator + this.WORKERS_FILE_NAME;
        // The modification time is read before the content, so an edit made during the read
        // differs from the stored time and causes another reload.
        long lastModified = (new File(workersFilePath)).lastModified();
        BufferedReader reader = new BufferedReader(new FileReader(workersFilePath));

        // load latest workers config and then switch to it, minimize lock critical region.
        List<String> latestWorkers = new ArrayList<String>(100);
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                latestWorkers.add(line);
            }
        } finally {
            reader.close();
        }

        this.lastWorkersModifyTime.set(lastModified);

        // The swap into the shared Vector happens under writeLock, so a reader holding readLock
        // never sees a half-filled list.
        this.writeLock.lock();
        this.workers.clear();
        this.workers.addAll(latestWorkers);
        this.writeLock.unlock();
    }

    /**
     * Properties.load adds or overwrites keys but never removes them, so a key deleted from the
     * file keeps the value it had from an earlier load.
     */
    public void loadSysConfig(String dir) throws IOException {
    	String sysConfPath = dir + this.pathSeperator + this.SYS_CONF_FILE_NAME;
        try (InputStream inputStream = new FileInputStream(sysConfPath)) {
            properties.load(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));
        }

        // load latest global config and then switch to it, minimize lock critical region.
        this.writeLock.lock();
        try {
        this.workingDir = properties.getProperty("workingDir").trim();
		if (!this.workingDir.endsWith(this.pathSeperator)) {
			this.workingDir = this.workingDir + this.pathSeperator;
		}
        // workerUserName is required on this path, unlike in local mode.
        this.workerUserName = properties.getProperty("workerUserName").trim();
        this.workerPassword = this.getPropertyOrDefault("workerPassword", "").trim();
        this.workerTaskThreadNum = Integer.valueOf(properties.getProperty("workerTaskThreadNum").trim());
        this.workerMaxThroughput = Integer.valueOf(properties.getProperty("workerMaxThroughput(KB/s)").trim());
        // The timeout defaults to 30000 ms when socketTimeoutInMS is absent.
        this.socketTimeout = Integer.valueOf(this.getPropertyOrDefault("socketTimeoutInMS", "30000").trim());
        this.workerAbortWhenUncatchedException = Boolean.valueOf(
                this.getPropertyOrDefault("workerAbortWhenUncatchedException", "true").trim());
        this.workerRecordMd5 = Boolean.valueOf(
                this.getPropertyOrDefault("workerRecordMd5", "false").trim());
		this.privateKeyFile = this.getPropertyOrDefault("privateKeyFile", "").trim();
        this.dispatcherThreadNum = Integer.valueOf(this.getPropertyOrDefault("dispatcherThreadNum",
                this.defaultDispatcherThreadNum).trim());
		this.sshPort = Integer.valueOf(this.getPropertyOrDefault("sshPort", "22").trim());
        } finally {
        this.writeLock.unlock();
        }
    }

    /**
     * Any difference in modification time triggers a reload, including a file restored to an older
     * time.
     */
    public boolean tryReloadWorkersConfig() throws IOException {
        if (this.isLocalMode) {
            return false;
        }

    	String workersFilePath = this.configDir + this.pathSeperator + this.WORKERS_FILE_NAME;
        long workersModifyTime = (new File(workersFilePath)).lastModified();
        if (workersModifyTime != this.lastWorkersModifyTime.get()) {
            loadWorkersConfig(this.configDir);
            LogPrint.info("reload workers file:" + workersFilePath);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The stored time is updated before loading, so if loadSysConfig throws, the same modification
     * time is not retried on the next call.
     */
    public boolean tryReloadWorkSysConfig() throws IOException {
    	String sysConfPath = this.configDir + this.pathSeperator + this.SYS_CONF_FILE_NAME;
        long sysModifyTime = (new File(sysConfPath)).lastModified();
        if (sysModifyTime != this.workTaskConfigLoadTime.get()) {
        	this.workTaskConfigLoadTime.set(sysModifyTime);
            loadSysConfig(this.configDir);
            LogPrint.info("workTask reload sysConfig file:" + sysConfPath);
            return true;
        } else {
            return false;
        }
    }

    /**
     * This keeps its own timestamp, separate from the work task's, so each of the two callers gets
     * one true result per file change regardless of the order in which they poll.
     */
    public boolean tryReloadTrackerSysConfig() throws IOException {
        String sysConfPath = this.configDir + this.pathSeperator + this.SYS_CONF_FILE_NAME;
        long sysModifyTime = (new File(sysConfPath)).lastModified();
        if (sysModifyTime != this.trackerTaskConfigLoadTime.get()) {
        	this.trackerTaskConfigLoadTime.set(sysModifyTime);
            loadSysConfig(this.configDir);
            LogPrint.info("trackerTask reload sysConfig file:" + sysConfPath);
            return true;
        } else {
            return false;
        }
    }

    public String getWorkingDir() {
        this.readLock.lock();
        try {
            return workingDir;
        } finally {
            this.readLock.unlock();
        }
    }

    public String getWorkerUserName() {
        this.readLock.lock();
        try {
            return workerUserName;
        } finally {
            this.readLock.unlock();
        }
    }

    public String getWorkerPassword() {
        this.readLock.lock();
        try {
            return workerPassword;
        } finally {
            this.readLock.unlock();
        }
    }

	public String getPrivateKeyFile() {
		this.readLock.lock();
		try {
			return this.privateKeyFile;
		} finally {
			this.readLock.unlock();
		}
	}

    public int getWorkerTaskThreadNum() {
        this.readLock.lock();
        try {
            return workerTaskThreadNum;
        } finally {
            this.readLock.unlock();
        }
    }

    public int getWorkerMaxThroughput() {
        this.readLock.lock();
        try {
            return workerMaxThroughput;
        } finally {
            this.readLock.unlock();
        }
    }

    public  boolean isWorkerAbortWhenUncatchedException() {
        this.readLock.lock();
        try {
            return workerAbortWhenUncatchedException;
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isWorkerRecordMd5() {
        this.readLock.lock();
        try {
            return workerRecordMd5;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Returns a copy taken under readLock, so a caller's iteration does not see loadWorkersConfig
     * clear and refill the list.
     */
    public Vector<String> getWorkers() {
        this.readLock.lock();
        try {
            return new Vector<String>(workers);
        } finally {
            this.readLock.unlock();
        }
    }

    public Integer getDispatcherThreadNum() {
        this.readLock.lock();
        try {
            return dispatcherThreadNum;
        } finally {
            this.readLock.unlock();
        }
    }

    public boolean isLocalMode() {
        this.readLock.lock();
        try {
            return this.isLocalMode;
        } finally {
            this.readLock.unlock();
        }
    }

	public int getSshPort() {
		this.readLock.lock();
		try {
			return this.sshPort;
		} finally {
			this.readLock.unlock();
		}
	}

	public int getSocketTimeout() {
        this.readLock.lock();
        try {
            return socketTimeout;
        } finally {
            this.readLock.unlock();
        }
	}

	private void checkProperties() {
    	// Fails when workingDir is empty. A trailing separator is added before this check, so an
    	// empty value is just the separator here.
    	Preconditions.checkArgument(StringUtils.isNotEmpty(this.workingDir) && !this.workingDir.equals(this.pathSeperator));
	}

    /**
     * Only an absent key yields the default. A key that is present but empty returns "", which
     * then fails Integer.valueOf for numeric settings.
     */
    private String getPropertyOrDefault(String key, String defaultValue) {
        String ret = properties.getProperty(key);
        if (ret == null) {
            ret = defaultValue;
        }
        return ret;
    }

    private static String SYS_CONF_FILE_NAME = "sys.properties";
    private static String WORKERS_FILE_NAME = "workers";
    private String configDir;
    /**
     * Starts at 0 and is set by loadWorkersConfig. tryReloadWorkersConfig compares the file's
     * current modification time against it.
     */
    private AtomicLong lastWorkersModifyTime = new AtomicLong(0);
    private long lastSysModifyTime;
 
    /**
     * Held as a string because it goes through the same trim and Integer.valueOf path as values
     * read from the file.
     */
    private static final String defaultDispatcherThreadNum = "10";
    private Integer dispatcherThreadNum;
    private boolean isLocalMode = false;


    /**
     * Joins directory and file names and serves as the workingDir suffix; it is "/" on Unix-like
     * systems and "\" on Windows.
     */
    private String pathSeperator = System.getProperties().getProperty("file.separator");
    private final ReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock readLock = rwl.readLock();
    private final Lock writeLock = rwl.writeLock();

    /**
     * Separate timestamps for the work task and the tracker task, compared by
     * tryReloadWorkSysConfig and tryReloadTrackerSysConfig respectively.
     */
    private AtomicLong workTaskConfigLoadTime = new AtomicLong(0);
    private AtomicLong trackerTaskConfigLoadTime = new AtomicLong(0);

    // global properties
    private String workingDir;
    private String workerUserName;
    private String workerPassword;
    private String privateKeyFile;
    private int sshPort = 22;
    private int workerTaskThreadNum;
    private int workerMaxThroughput;
    private int socketTimeout;
    /**
     * These initial values matter only until a load method assigns the fields.
     */
    private boolean workerAbortWhenUncatchedException = true;
    private boolean workerRecordMd5 = false;
    private Vector<String> workers = new Vector<String>(100);

    private Properties properties = new Properties();
}
