// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss.internal;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Guesses a content type from a file name's extension. Unknown extensions give
 * "application/octet-stream".
 */
public class Mimetypes {

    public static final String DEFAULT_MIMETYPE = "application/octet-stream";

    private static final Mimetypes INSTANCE = new Mimetypes();

    private final Map<String, String> types = new HashMap<String, String>();

    /**
     * The extension table is fixed in code here, unlike the SDK, which loads its mapping from a
     * mime.types resource. Any extension not listed below gives the default type.
     */
    private Mimetypes() {
        add("text/plain", "txt", "text", "log", "conf", "ini");
        add("text/html", "html", "htm");
        add("text/css", "css");
        add("text/csv", "csv");
        add("text/xml", "xml");
        add("application/javascript", "js");
        add("application/json", "json");
        add("application/pdf", "pdf");
        add("application/zip", "zip");
        add("application/gzip", "gz", "tgz");
        add("application/x-tar", "tar");
        add("application/x-7z-compressed", "7z");
        add("application/x-rar-compressed", "rar");
        add("application/msword", "doc");
        add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        add("application/vnd.ms-excel", "xls");
        add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        add("application/vnd.ms-powerpoint", "ppt");
        add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        add("application/vnd.android.package-archive", "apk");
        add("application/vnd.apple.mpegurl", "m3u8");
        add("application/x-shockwave-flash", "swf");
        add("image/jpeg", "jpg", "jpeg", "jpe");
        add("image/png", "png");
        add("image/gif", "gif");
        add("image/bmp", "bmp");
        add("image/webp", "webp");
        add("image/svg+xml", "svg");
        add("image/tiff", "tif", "tiff");
        add("image/x-icon", "ico");
        add("audio/mpeg", "mp3");
        add("audio/wav", "wav");
        add("audio/ogg", "ogg");
        add("audio/mp4", "m4a");
        add("video/mp4", "mp4");
        add("video/mp2t", "ts");
        add("video/x-flv", "flv");
        add("video/quicktime", "mov");
        add("video/x-msvideo", "avi");
        add("video/x-matroska", "mkv");
        add("video/webm", "webm");
    }

    private void add(String type, String... extensions) {
        for (String ext : extensions) {
            types.put(ext, type);
        }
    }

    public static Mimetypes getInstance() {
        return INSTANCE;
    }

    public String getMimetype(String fileName) {
        if (fileName == null) {
            return DEFAULT_MIMETYPE;
        }
        int slash = fileName.lastIndexOf('/');
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < slash) {
            return DEFAULT_MIMETYPE;
        }
        String type = types.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? DEFAULT_MIMETYPE : type;
    }

    public String getMimetype(File file) {
        return getMimetype(file.getName());
    }
}
