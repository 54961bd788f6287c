/*
 * Loads a UTF-8 properties file that describes one import job into typed fields, checks them, and
 * can write the property set back to disk. load reads the file into the shared Properties object.
 * Each field is then filled by one of four parse overloads, picked by the type of its default
 * value; a missing required key throws, and a missing optional key falls back to the default.
 * checkProperties then applies rules that depend on srcType. setImportSince updates both the field
 * and the Properties entry, so a later store call persists the new value.
 */
package com.aliyun.ossimport.config;

import com.aliyun.ossimport.common.LogPrint;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

public class JobConfig {
    /**
     * Call load before any getter. A missing or blank required key, an unparsable number, or a
     * failed rule throws IllegalArgumentException, and fields assigned before the failure keep
     * their new values.
     */
    public void load(String path) throws IOException {
        try (InputStream inputStream = new FileInputStream(path)) {
            // Reading through a Reader with an explicit UTF-8 decoder keeps non-ASCII values as
            // written, instead of decoding them as ISO-8859-1 the way Properties.load(InputStream)
            // does.
            properties.load(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));
        }
        // With mustExist true, an absent key throws, and so does a value that is empty after
        // trimming.
        jobName = parse("jobName", true, "");

        isIncremental = parse("isIncremental", false, false);
        incrementalModeInterval = parse("incrementalModeInterval", false, 86400L);
        importSince = parse("importSince", false, 0L);
        lastModify = parse("lastModify", false, 0L);
        // srcType is lowercased so that "OSS" and "oss" both match the lowercase comparisons in
        // checkProperties. It is required, so it is never empty here.
        srcType = parse("srcType", true, "").toLowerCase();

        srcAccessKey = parse("srcAccessKey", false, "");
        srcSecretKey = parse("srcSecretKey", false, "");
        srcDomain = parse("srcDomain", false, "");
        srcBucket = parse("srcBucket", false, "");
        srcPrefix = parse("srcPrefix", false, "");
        srcRegion = parse("srcRegion", false, "");
        srcSignatureVersion = parse("srcSignatureVersion", false, "");
        srcCloudBoxId = parse("srcCloudBoxId", false, "");

        destAccessKey = parse("destAccessKey", true, "");
        destSecretKey = parse("destSecretKey", true, "");
        destDomain = parse("destDomain", true, "");
        destBucket = parse("destBucket", true, "");
        destPrefix = parse("destPrefix", false, "");

        jobType = parse("jobType", false, "import");
        // Numeric defaults apply only when the key is absent. A key that is present with a blank
        // value reaches Long.valueOf("") and throws.
        taskObjectCountLimit = parse("taskObjectCountLimit", false, 10000L);
        taskObjectSizeLimit = parse("taskObjectSizeLimit", false, 100000000L);
        taskPathLengthLimit = parse("taskPathLengthLimit", false, 5000000L);
        scanThreadCount = parse("scanThreadCount", false, 1);
        maxMultiThreadScanDepth = parse("maxMultiThreadScanDepth", false, 1);
        httpListFilePath = parse("httpListFilePath", false, "");
        httpPrefixColumn = parse("httpPrefixColumn", false, 1);
        relativePathColumn = parse("relativePathColumn", false, 2);
        httpSeparator = parse("httpSeparator", false, "");
        // appId defaults to 0 when absent, but checkProperties requires the key to be present when
        // srcType is cos, so a cos job never runs on this default.
        appId = parse("appId", false, 0);
        // The property keys here carry an "is" prefix that the field names lack, so renaming
        // either side breaks loading.
        skipExistFile = parse("isSkipExistFile", false, false);
        downloadFromCdn = parse("isDownloadFromCdn", false, false);
        cdnDomain = parse("cdnDomain", false, "");
        // Validation runs after all fields are parsed because its rules compare several fields and
        // may rewrite srcPrefix.
        checkProperties();
    }

    /**
     * Writes the whole Properties set, including keys that map to no field and any importSince set
     * since load. An IOException is logged and printed rather than thrown, so the caller gets no
     * failure signal.
     */
    public void store(String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            properties.store(out, "");
        } catch (IOException e) {
            LogPrint.error("Store JobConfig failed, path" + path);
            e.printStackTrace();
        }
    }

    public long getImportSince() {
        return importSince;
    }

    /**
     * Updating the Properties entry as well as the field is what lets a later store call save the
     * new value.
     */
    public void setImportSince(long importSince) {
        this.importSince = importSince;
        properties.setProperty("importSince", String.valueOf(importSince));
    }

    public long getLastModify() {
        return lastModify;
    }

    public boolean isIncrementalMode() {
        return isIncremental;
    }

    public long getIncrementalModeInterval() {
        return incrementalModeInterval;
    }

    public String getJobName() {
        return jobName;
    }

    public String getSrcType() {
        return srcType;
    }

    public String getSrcPrefix() {
        return srcPrefix;
    }

    public String getSrcRegion() {
        return srcRegion;
    }

    public String getSrcSignatureVersion() {
        return srcSignatureVersion;
    }

    public String getSrcCloudBoxId() {
        return srcCloudBoxId;
    }

    public String getDestPrefix() {
        return destPrefix;
    }

    public String getSrcAccessKey() {
        return srcAccessKey;
    }

    public String getSrcSecretKey() {
        return srcSecretKey;
    }

    public String getSrcDomain() {
        return srcDomain;
    }

    public String getSrcBucket() {
        return srcBucket;
    }

    public String getDestAccessKey() {
        return destAccessKey;
    }

    public String getDestSecretKey() {
        return destSecretKey;
    }

    public String getDestDomain() {
        return destDomain;
    }

    public String getDestBucket() {
        return destBucket;
    }

    public long getTaskObjectCountLimit() {
        return taskObjectCountLimit;
    }

    public long getTaskObjectSizeLimit() {
        return taskObjectSizeLimit;
    }

    public long getTaskPathLengthLimit() {
        return taskPathLengthLimit;
    }

    public String getJobType() {
        return jobType;
    }

    public String getHttpListFilePath() {
        return httpListFilePath;
    }

    public int getHttpPrefixColumn() {
        return httpPrefixColumn;
    }

    public int getRelativePathColumn() {
        return relativePathColumn;
    }

    public String getHttpSeparator() {
        return httpSeparator;
    }

    public int getAppId() {
        return appId;
    }

    public int getScanThreadCount() {
        return scanThreadCount;
    }

    public int getMaxMultiThreadScanDepth() {
        return maxMultiThreadScanDepth;
    }

    public boolean isSkipExistFile() {
        return skipExistFile;
    }

    public boolean isDownloadFromCdn() {
        return downloadFromCdn;
    }

    public String getCdnDomain() {
        return cdnDomain;
    }

    /**
     * Rules by srcType. "local" and "http" need no source credentials, and "http" needs
     * httpListFilePath. "qiniu" skips the srcBucket check but needs both keys and srcDomain. "cos"
     * needs srcBucket, both keys and an appId key, but not srcDomain. Every other type needs
     * srcBucket, both keys and srcDomain.
     */
    private void checkProperties() {
        if (!srcType.equals("local") && !srcType.equals("http") &&
                !srcType.equals("qiniu")) {
            if (srcBucket.isEmpty()) {
                throw new IllegalArgumentException(emptyNotice("srcBucket"));
            }
        }
        if (!srcType.equals("local") && !srcType.equals("http")) {
            if (srcAccessKey.isEmpty()) {
                throw new IllegalArgumentException(emptyNotice("srcAccessKey"));
            }
            if (srcSecretKey.isEmpty()) {
                throw new IllegalArgumentException(emptyNotice("srcSecretKey"));
            }
            if (srcDomain.isEmpty() && !srcType.equals("cos")) {
                throw new IllegalArgumentException(emptyNotice("srcDomain"));
            }
        }
        if (srcType.equals("http") && httpListFilePath.isEmpty()) {
            throw new IllegalArgumentException(emptyNotice("httpListFilePath"));
        }
        if (srcType.equals("cos") && !properties.containsKey("appId")) {
            throw new IllegalArgumentException(notExistNotice("appId"));
        }

        // A destPrefix that starts with "/" or "\" is rejected for every srcType.
        if (destPrefix.startsWith("/") || destPrefix.startsWith("\\")) {
            throw new IllegalArgumentException("destPrefix can't start with / or \\");
        }
        // This runs before the trailing-slash rule, so an empty cos prefix becomes "/" and then
        // passes that rule.
        if (srcType.equals("cos") && srcPrefix.isEmpty()) {
            srcPrefix = "/" ;
        }
        // For example, srcPrefix "data" with youpai or cos throws, while "data/" passes. An empty
        // youpai prefix also passes, because only cos gets the "/" default.
        if ((srcType.equals("cos") || srcType.equals("youpai"))
                && !srcPrefix.isEmpty() && !srcPrefix.endsWith("/")) {
            throw new IllegalArgumentException("youpai and cos only support import directory, " +
                    "srcPrefix must ends with '/'(又拍云和腾讯云不支持前缀迁移,只支持目录迁移,请确认srcPrefix是否以'/'结尾");
        }

        if (destDomain.startsWith(destBucket) ||
                destDomain.startsWith("http://" + destBucket) ||
                destDomain.startsWith("https://" + destBucket)) {
            System.out.println("Warning: config destDomain must not include bucket, please double check!");
            System.out.println("Domain help: https://help.aliyun.com/document_detail/31837.html");
        }

        // cdnDomain is required only when isDownloadFromCdn is true.
        if (downloadFromCdn && cdnDomain.isEmpty()) {
            throw new IllegalArgumentException(emptyNotice("cdnDomain"));
        }
    }

    /**
     * String overload: the value is trimmed, and optional keys may stay empty.
     */
    private String parse(String key, boolean mustExist, String defaultValue) {
        if (!properties.containsKey(key)) {
            if (mustExist) {
                throw new IllegalArgumentException(notExistNotice(key));
            } else {
                return defaultValue;
            }
        }
        String value = properties.getProperty(key).trim();
        if (mustExist && value.isEmpty()) {
            throw new IllegalArgumentException(emptyNotice(key));
        }
        return value;
    }

    /**
     * Long overload: a present key whose trimmed value does not parse as a long throws, and the
     * message includes both the key and the raw value.
     */
    private long parse(String key, boolean mustExist, long defaultValue) {
        if (!properties.containsKey(key)) {
            if (mustExist) {
                throw new IllegalArgumentException(notExistNotice(key));
            } else {
                return defaultValue;
            }
        }
        String value = properties.getProperty(key).trim();

        try {
            return Long.valueOf(value);
        } catch (Exception e) {
            throw new IllegalArgumentException(invalidNotice(key, value));
        }
    }

    private int parse(String key, boolean mustExist, int defaultValue) {
        if (!properties.containsKey(key)) {
            if (mustExist) {
                throw new IllegalArgumentException(notExistNotice(key));
            } else {
                return defaultValue;
            }
        }
        String value = properties.getProperty(key).trim();

        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            throw new IllegalArgumentException(invalidNotice(key, value));
        }
    }

    /**
     * Boolean.valueOf returns true only for "true" in any case. Every other value, including
     * typos, becomes false rather than throwing.
     */
    private boolean parse(String key, boolean mustExist, boolean defaultValue) {
        if (!properties.containsKey(key)) {
            if (mustExist) {
                throw new IllegalArgumentException(notExistNotice(key));
            } else {
                return defaultValue;
            }
        }
        String value = properties.getProperty(key).trim();

        try {
            return Boolean.valueOf(value);
        } catch (Exception e) {
            throw new IllegalArgumentException(invalidNotice(key, value));
        }
    }

    private String notExistNotice(String key) {
        return key + " dose not exist in job config(配置文件中找不到配置项'" + key + "',请检查是否删除或者注释掉!)";
    }
    private String emptyNotice(String key) {
        return "config:" + key + " can not be empty(配置项'" + key + "'不能为空)";
    }
    private String invalidNotice(String key, String value) {
        return "Invalid config:" + key + " = " + value + "(不合法的配置项'" + key + "=" + value + "')";
    }

    private boolean isIncremental;
    private long incrementalModeInterval;
    private String jobName;
    private long importSince;
    private long lastModify;
    private String srcType;

    private String srcAccessKey;
    private String srcSecretKey;
    private String srcDomain;
    private String srcBucket;
    private String srcPrefix;
    private String srcRegion;
    private String srcSignatureVersion;
    private String srcCloudBoxId;

    private String destAccessKey;
    private String destSecretKey;
    private String destDomain;
    private String destBucket;
    private String destPrefix;

    private long taskObjectCountLimit;
    private long taskObjectSizeLimit;
    private long taskPathLengthLimit;
    private int scanThreadCount;
    private int maxMultiThreadScanDepth;

    private String jobType;
    private String httpListFilePath;
    private String httpSeparator;
    private int httpPrefixColumn;
    private int relativePathColumn;

    private int appId;

    private boolean skipExistFile;
    private boolean downloadFromCdn;
    private String cdnDomain;

    /**
     * Holds the raw key/value pairs read by load and is the set that store writes out.
     */
    private Properties properties = new Properties();
}
