/*
 * Reads objects, with their size, modification time and HTTP metadata, from a Qiniu bucket for the
 * import worker. Size and time come from a bucket stat call unless the qiniu_use_http_header
 * system property is "true"; in that case they come from the HEAD request in getMeta. Metadata and
 * content are fetched over HTTP from the configured domain through a signed private download URL,
 * which toUrl builds with encodeKey. Caught exceptions are logged and returned as null.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.common.utils.HttpUtil;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.qiniu.common.QiniuException;
import com.qiniu.common.Zone;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.model.FileInfo;
import com.qiniu.util.Auth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class QiniuDownloader implements Downloader {
    private Protocol.CloudConfig config = null;
    private Auth auth = null;
    private BucketManager bucketManager = null;
    /**
     * Base URL prefix set once in the constructor; it always ends with "/", so toUrl can append
     * the encoded key directly.
     */
    private String domain = null;

    /**
     * Read once when the class loads, so changing the property later has no effect; only the exact
     * text "true" switches size and time lookups to HTTP headers.
     */
    private static boolean useHttpHeader = System.getProperty("qiniu_use_http_header", "false").equals("true");

    public QiniuDownloader(Protocol.CloudConfig config) {
        LogPrint.info("new qiniu downloader, config:" + config.toString());
        this.config = config;
        this.domain = (config.getDomain().startsWith("http")? "": "http://") + config.getDomain()
                + (config.getDomain().endsWith("/")? "": "/");
        this.auth = Auth.create(config.getAccessId(), config.getSecretKey());
        // Zone.autoZone lets the SDK pick the region for the bucket, so the config needs no region
        // setting.
        bucketManager = new BucketManager(auth, new Configuration(Zone.autoZone()));
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        // Default path: a stat call on the bucket, which reads no object bytes.
        if (!useHttpHeader) {
            String key = config.getPrefix() + relativePath;
            try {
                // putTime is converted to milliseconds to match getTime on the header path; for
                // example, 15000000000000000 hundred-nanosecond units divided by 10000 gives
                // 1500000000000 ms.
                FileInfo info = bucketManager.stat(config.getBucket(), key);
                // putTime is in units of 100 nanoseconds
                return info.putTime / 10000;
            } catch (QiniuException e) {
                e.printStackTrace();
                LogPrint.error("Qiniu get size failed, bucket:" + config.getBucket() + " key:" + key + " Msg:" + e);
                return null;
            }
        }

        // Header path: the time comes from the Last-Modified header parsed by MetaBuilder.
        ObjectMetadata meta = getMeta(relativePath);
        if (meta == null) {
            return null;
        }
        return meta.getLastModified().getTime();
    }

    @Override
    public Long getSize(String relativePath) {
        if (!useHttpHeader) {
            String key = config.getPrefix() + relativePath;
            try {
                FileInfo info = bucketManager.stat(config.getBucket(), key);
                // fsize is the stored object size in bytes, as reported by stat.
                return info.fsize;
            } catch (QiniuException e) {
                e.printStackTrace();
                LogPrint.error("Qiniu get size failed, bucket:" + config.getBucket() + " key:" + key + " Msg:" + e);
                return null;
            }
        }

        ObjectMetadata meta = getMeta(relativePath);
        if (meta == null) {
            return null;
        }
        return meta.getContentLength();
    }

    @Override
    public ObjectMetadata getMeta(String relativePath) {
        try {
            // privateDownloadUrl signs the plain URL with the account's keys, so objects in
            // private buckets can be read as well.
            String baseUrl = auth.privateDownloadUrl(toUrl(relativePath));
            URL url = new URL(baseUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // HEAD asks only for headers, so metadata lookups transfer no object body.
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());

            // getHeaderFields triggers the actual request, so the timeouts must be set before this
            // line.
            return MetaBuilder.build(conn.getHeaderFields());
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Qiniu get inputstream failed, bucket:" + config.getBucket()
                    + " key:" + config.getPrefix() + relativePath + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath) {
        try {
            // Same signed URL as getMeta, but with the default GET method, so the body is
            // returned.
            String baseUrl = auth.privateDownloadUrl(toUrl(relativePath));
            URL url = new URL(baseUrl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());

            // The open connection is handed to DataBuilder, which turns it into the returned Data.
            return DataBuilder.build(conn);
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Qiniu get inputstream failed, bucket:" + config.getBucket()
                    + " key:" + config.getPrefix() + relativePath + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        try {
            String baseUrl = auth.privateDownloadUrl(toUrl(relativePath));
            URL url = new URL(baseUrl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            // Both ends are inclusive under HTTP byte ranges: start 0 and end 1023 request 1024
            // bytes.
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);

            return DataBuilder.build(conn);
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Qiniu get inputstream failed, bucket:" + config.getBucket()
                    + " key:" + config.getPrefix() + relativePath + " Exception:" + e);
            return null;
        }
    }

    private String toUrl(String relativePath) throws UnsupportedEncodingException {
        // The prefix is encoded together with the relative path, so slashes in the prefix are kept
        // as separators.
        return domain + encodeKey(config.getPrefix() + relativePath);
    }

    /**
     * Encodes each path segment separately so "/" survives; "a b/c" becomes "a%20b/c".
     */
    static String encodeKey(String relativePath) {
        StringBuffer resultUri = new StringBuffer();
        // split drops trailing empty strings, so a key such as "dir/" gives only ["dir"]; the loop
        // below restores the slash.
        String[] keys = relativePath.split("/");
        resultUri.append(HttpUtil.urlEncode(keys[0], "utf-8"));

        for(int i = 1; i < keys.length; ++i) {
            resultUri.append("/").append(HttpUtil.urlEncode(keys[i], "utf-8"));
        }

        // split drops trailing empty parts, so restore the trailing slashes
        if (relativePath.endsWith("/")) {
            // Appends one "/" for each trailing slash: "dir//" encodes to "dir" and then gets two
            // slashes back, giving "dir//".
            for(int i = relativePath.length() - 1; i >= 0 && relativePath.charAt(i) == '/'; --i) {
                resultUri.append("/");
            }
        }

        return resultUri.toString();
    }
}
