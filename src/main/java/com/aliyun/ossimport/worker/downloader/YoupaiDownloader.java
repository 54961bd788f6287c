/*
 * Reads objects from an UpYun bucket over plain HTTP connections, with each request signed by the
 * UpYun helper. getMeta reads the response headers into OSS metadata, and size and modification
 * time are both taken from that single request. getData reads the body, either whole or for one
 * byte range. Each request carries a Date header, an Authorization signature computed over the
 * formatted object path with content length 0, and a zero Content-Length. IOExceptions are logged
 * and returned as null.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.common.UpYun;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class YoupaiDownloader implements Downloader {
    private Protocol.CloudConfig config = null;
    private UpYun client = null;

    public YoupaiDownloader(Protocol.CloudConfig config) {
        LogPrint.info("new upyun downloader, config:" + config.toString());
        this.config = config;
        // The helper is built from the bucket and key pair; it formats paths, produces the Date
        // value and signs requests.
        this.client = new UpYun(config.getBucket(), config.getAccessId(), config.getSecretKey());
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        ObjectMetadata meta = getMeta(relativePath);
        // A response without a Last-Modified header yields null, the same as a failed request.
        if (meta == null || meta.getLastModified() == null) {
            return null;
        }

        return meta.getLastModified().getTime();
    }

    @Override
    public Long getSize(String relativePath) {
        // Costs a full getMeta request; when that request fails, the size is null.
        ObjectMetadata meta = getMeta(relativePath);
        if (meta != null) {
            return meta.getContentLength();
        }
        return null;
    }

    @Override
    public ObjectMetadata getMeta(String relativePath) {
        try {
            URL url = new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            conn.setUseCaches(false);
            // The Date header is set before sign receives the connection, and the signature covers
            // the formatted path with length 0L.
            conn.setRequestProperty("Date", client.getGMTDate());
            conn.setRequestProperty("Authorization",
                    client.sign(conn,
                            client.formatPath(config.getPrefix() + relativePath), 0L));
            conn.setRequestProperty("Content-Length", "0");

            // Sends the request as a GET, not a HEAD, because the method is never changed; only
            // headers are read, and the connection is closed with the body unread.
            ObjectMetadata meta = MetaBuilder.build(conn.getHeaderFields());
            ((HttpURLConnection) conn).disconnect();
            return meta;
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Upyun get meta failed, domain:" + config.getDomain()
                    + " relativePath:" + relativePath + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath) {
        try {
            URL url = new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            conn.setUseCaches(false);
            conn.setRequestProperty("Date", client.getGMTDate());
            conn.setRequestProperty("Authorization",
                    client.sign(conn,
                            client.formatPath(config.getPrefix() + relativePath), 0L));
            conn.setRequestProperty("Content-Length", "0");

            // The connection is passed to DataBuilder still open, so the body is read from it
            // later.
            return DataBuilder.build(conn);
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Upyun get inputstream failed, domain:" + config.getDomain()
                    + " relativePath:" + relativePath + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        try {
            URL url = new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            conn.setUseCaches(false);
            conn.setRequestProperty("Date", client.getGMTDate());
            conn.setRequestProperty("Authorization",
                    client.sign(conn,
                            client.formatPath(config.getPrefix() + relativePath), 0L));
            conn.setRequestProperty("Content-Length", "0");
            // The Range header is set after the signature is computed; both ends are inclusive, so
            // start 0 and end 99 request 100 bytes.
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);

            return DataBuilder.build(conn);
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Upyun get inputstream failed, domain:" + config.getDomain()
                    + " relativePath:" + relativePath + " Exception:" + e);
            return null;
        }
    }

    private String toUrl(String relativePath) {
        return (config.getDomain().startsWith("http")? "": "http://") + config.getDomain()
                + client.formatPath(config.getPrefix() + relativePath);
    }
}
