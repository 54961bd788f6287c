/*
 * Process-wide worker settings held in static fields, so any class can read them without being
 * passed a config object. WorkerDaemon overwrites some from SysConfig at startup, and
 * UpdateConfigTask rewrites two of them on each reload. The rest keep their built-in defaults
 * unless set elsewhere.
 */
package com.aliyun.ossimport.worker.config;

public class GlobalConfig {

    /**
     * In milliseconds, since WorkerDaemon passes it to the JDK's sun.net timeout properties.
     */
    private static int socketTimeout = 30000;

    private static int printProgressInterval = 30000;

    private static int defaultRetry = 3;

    private static int partRetry = 3;

    /**
     * Default true until WorkerDaemon copies the configured value at startup; UpdateConfigTask
     * rewrites it on each reload.
     */
    private static boolean workerAbortWhenUncatchedException = true;

    /**
     * Default false; set from the config at startup and again on each reload.
     */
    private static boolean recordMd5 = false;

    public static int getSocketTimeout() {
        return socketTimeout;
    }

    public static void setSocketTimeout(int timeout) {
        socketTimeout = timeout;
    }

    public static int getPrintProgressInterval() {
        return printProgressInterval;
    }

    public static void setPrintProgressInterval(int printProgressInterval) {
        GlobalConfig.printProgressInterval = printProgressInterval;
    }

    public static int getDefaultRetry() {
        return defaultRetry;
    }

    public static void setDefaultRetry(int defaultRetry) {
        GlobalConfig.defaultRetry = defaultRetry;
    }

    public static int getPartRetry() {
        return partRetry;
    }

    public static void setPartRetry(int partRetry) {
        GlobalConfig.partRetry = partRetry;
    }

    public static boolean isWorkerAbortWhenUncatchedException() {
        return workerAbortWhenUncatchedException;
    }

    public static void setWorkerAbortWhenUncatchedException(boolean workerAbortWhenUncatchedException) {
        GlobalConfig.workerAbortWhenUncatchedException = workerAbortWhenUncatchedException;
    }

    public static boolean isRecordMd5() {
        return recordMd5;
    }

    public static void setRecordMd5(boolean recordMd5) {
        GlobalConfig.recordMd5 = recordMd5;
    }
}
