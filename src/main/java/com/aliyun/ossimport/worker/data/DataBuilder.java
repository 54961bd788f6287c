/*
 * Turns objects from several storage SDKs, local files, URL connections or raw streams into Data.
 * Every content stream goes through packageInputStream, so reads pass through
 * FlowControllerInputStream with buffering on top; MetaBuilder builds the metadata for each source
 * type. The local-file builders return null when the file cannot be opened, and the URL builder
 * returns null when no metadata can be built.
 */
package com.aliyun.ossimport.worker.data;

import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.worker.flowcontroller.FlowControllerInputStream;
import com.amazonaws.services.s3.model.S3Object;
import com.baidubce.services.bos.model.BosObject;
import com.ksyun.ks3.dto.Ks3Object;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlob;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;

public class DataBuilder {

    /**
     * The buffer sits outside the flow controller, so small caller reads reach the flow controller
     * as buffer-sized fills rather than one by one.
     */
    private static InputStream packageInputStream(InputStream in) {
        return new BufferedInputStream(new FlowControllerInputStream(in));
    }

    public static Data build(BosObject object) {
        Data data = new Data();

        // A missing content stream is replaced by an empty one, so the Data always has a readable
        // stream.
        data.setContent(packageInputStream(object.getObjectContent() != null ? object.getObjectContent() : new ByteArrayInputStream(new byte[0])));
        data.setMeta(MetaBuilder.build(object.getObjectMetadata()));

        return data;
    }

    public static Data build(OSSObject object) {
        Data data = new Data();

        data.setContent(packageInputStream(object.getObjectContent()));
        data.setMeta(MetaBuilder.build(object.getObjectMetadata()));

        return data;
    }

    public static Data build(Ks3Object object) {
        Data data = new Data();

        data.setContent(packageInputStream(object.getObjectContent()));
        data.setMeta(MetaBuilder.build(object.getObjectMetadata()));

        return data;
    }

    public static Data build(S3Object object) {
        Data data = new Data();

        data.setContent(packageInputStream(object.getObjectContent()));
        data.setMeta(MetaBuilder.build(object.getObjectMetadata()));

        return data;
    }

    public static Data build(CloudBlob object) throws StorageException {
        Data data = new Data();

        // openInputStream streams the whole blob, and the metadata is built from the blob object
        // rather than the stream.
        data.setContent(packageInputStream(object.openInputStream()));
        data.setMeta(MetaBuilder.build(object));
        return data;
    }

    public static Data build(CloudBlob object, long offset, long length) throws StorageException {
        Data data = new Data();

        // The buffer holds length bytes, but the stream exposes only nRead of them. For example,
        // length 4096 with 1000 bytes returned yields a 1000-byte stream.
        byte[] buf = new byte[(int)length];
        int nRead = object.downloadRangeToByteArray(offset, length, buf, 0);
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(buf, 0, nRead);
        data.setContent(packageInputStream(byteInputStream));
        data.setMeta(MetaBuilder.build(object));
        return data;
    }

    public static Data build(File file) {
        RandomAccessFile rfile = null;
        FileInputStream in = null;
        if (file.exists()) {
            try {
                rfile = new RandomAccessFile(file, "r");
                in = new FileInputStream(rfile.getFD());
            } catch (IOException e) {
                //ignore
            }
        }
        // Reached both when the file does not exist and when opening it throws.
        if (in == null) {
            LogPrint.error("build local file Data failed, file not found:" + file.getAbsolutePath());
            return null;
        }
        Data data = new Data();

        // The stream shares rfile's file descriptor, so rfile becomes the closer and closing the
        // Data closes the file.
        data.setContent(packageInputStream(in));
        data.setMeta(MetaBuilder.build(file));
        data.setCloser(rfile);
        return data;
    }

    public static Data build(File file, long start, long end) {
        RandomAccessFile rfile = null;
        FileInputStream in = null;
        if (file.exists()) {
            try {
                rfile = new RandomAccessFile(file, "r");
                // The stream built next shares this descriptor and its file position, so it starts
                // reading at byte start. For example, start 1048576 skips the first 1 MiB.
                rfile.seek(start);
                in = new FileInputStream(rfile.getFD());
            } catch (IOException e) {
                // A failure closes the file here and leaves in null, so the check below logs and
                // returns null.
                if (rfile != null) {
                    try {
                        rfile.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        if (in == null) {
            LogPrint.error("build local file Data failed, file not found:" + file.getAbsolutePath());
            return null;
        }
        Data data = new Data();

        data.setContent(packageInputStream(in));
        // The metadata describes the whole file, not the range read from start.
        data.setMeta(MetaBuilder.build(file));
        data.setCloser(rfile);
        return data;
    }

    public static Data build(URLConnection conn) throws IOException {
        Data data = new Data();
        data.setContent(packageInputStream(conn.getInputStream()));
        data.setMeta(MetaBuilder.build(conn.getHeaderFields()));
        // When MetaBuilder yields no metadata, the connection's stream is closed and null is
        // returned instead of a Data.
        if (data.getMeta() == null) {
            data.getContent().close();
            return null;
        }
        return data;
    }

    public static Data build(InputStream in, ObjectMetadata meta) throws IOException {
        Data data = new Data();
        data.setMeta(meta);
        // The caller's metadata is stored as given; only the stream is wrapped.
        data.setContent(packageInputStream(in));
        return data;
    }
}
