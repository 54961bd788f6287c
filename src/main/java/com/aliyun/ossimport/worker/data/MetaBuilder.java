/*
 * Converts object metadata from several sources into a fresh OSS ObjectMetadata for the upload
 * side. The sources are other storage SDKs' metadata types, Azure blob properties, a local File, a
 * raw HTTP header map, a FileInfo record and a JSON stat reply. Each overload copies the fields it
 * can find, such as length, content headers, ETag, Expires, Last-Modified and user metadata.
 * buildCos(Map) reuses build(Map) and then adds prefixed user metadata. The two static date-format
 * members and the server_side_encryption system property are the only shared state; the property
 * is read again on every call.
 */
package com.aliyun.ossimport.worker.data;

import com.aliyun.oss.common.utils.DateUtil;
import com.aliyun.oss.internal.Mimetypes;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.ksyun.ks3.config.Constants;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.qiniu.storage.model.FileInfo;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Each build/buildCos overload turns one source's metadata into a new OSS ObjectMetadata. Absent
 * source fields stay unset, and each build overload applies server-side encryption last from the
 * system property.
 */
public class MetaBuilder {
    /**
     * Renders a java.util.Date as an HTTP-style Expires string, for example "Tue, 01 Jan 2030
     * 00:00:00 GMT". The S3 and KS3 overloads share this one instance and lock on it before
     * formatting.
     */
    private static DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    static {
        // Pins the formatter to GMT, so the "z" field prints GMT. Without this, the time and zone
        // would follow the JVM's default time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Writes the length straight into the header map as a long. Every overload except
     * buildCos(String) sets length through here; build(Map) does so only when the header is
     * present.
     */
    private static void setContentLength(ObjectMetadata ossMeta, long len) {
    	ossMeta.setHeader("Content-Length", len);
    }

    /**
     * The property is compared after lowercasing, so "TRUE" or "True" also turns on AES256. If the
     * property is missing or holds any other value, encryption is left unset.
     */
    private static void setServerSideEncryption(com.aliyun.oss.model.ObjectMetadata ossMeta) {
        String flag = System.getProperty("server_side_encryption", "false");
        if (flag.toLowerCase().equals("true")) {
            ossMeta.setServerSideEncryption("AES256");
        }
    }

    /**
     * Content length is always copied. The other content headers, ETag and Last-Modified are
     * copied only when non-null, and the user-metadata map is handed over as returned by the
     * source object.
     */
    public static com.aliyun.oss.model.ObjectMetadata build(com.baidubce.services.bos.model.ObjectMetadata bosMeta) {
        com.aliyun.oss.model.ObjectMetadata ossMeta = new com.aliyun.oss.model.ObjectMetadata();

        setContentLength(ossMeta, bosMeta.getContentLength());
        if (bosMeta.getContentType() != null) {
            ossMeta.setContentType(bosMeta.getContentType());
        }
        if (bosMeta.getContentEncoding() != null) {
            ossMeta.setContentEncoding(bosMeta.getContentEncoding());
        }
        if (bosMeta.getContentDisposition() != null) {
            ossMeta.setContentDisposition(bosMeta.getContentDisposition());
        }
        if (bosMeta.getETag() != null) {
            ossMeta.setHeader("ETag", bosMeta.getETag());
        }
        if (bosMeta.getLastModified() != null) {
        	ossMeta.setLastModified(bosMeta.getLastModified());
        }
        ossMeta.setUserMetadata(bosMeta.getUserMetadata());

        setServerSideEncryption(ossMeta);

        return ossMeta;
    }
    
    /**
     * The parameter is the imported OSS ObjectMetadata type, so this overload rebuilds OSS
     * metadata from OSS metadata. Unlike the S3 and KS3 overloads, it copies Expires as the raw
     * string, with no date formatting.
     */
    public static com.aliyun.oss.model.ObjectMetadata build(ObjectMetadata sourceMeta) {
        com.aliyun.oss.model.ObjectMetadata ossMeta = new com.aliyun.oss.model.ObjectMetadata();

        setContentLength(ossMeta, sourceMeta.getContentLength());
        if (sourceMeta.getContentType() != null) {
        	ossMeta.setContentType(sourceMeta.getContentType());
        }
        if (sourceMeta.getContentEncoding() != null) {
            ossMeta.setContentEncoding(sourceMeta.getContentEncoding());
        }
        if (sourceMeta.getContentDisposition() != null) {
            ossMeta.setContentDisposition(sourceMeta.getContentDisposition());
        }
        
        // Content-Language has no typed getter used here, so it is read by exact key from the raw
        // metadata map.
        if (sourceMeta.getRawMetadata().get("Content-Language") != null) {
        	ossMeta.setHeader("Content-Language", sourceMeta.getRawMetadata().get("Content-Language"));
        }
        
        if (sourceMeta.getETag() != null) {
            ossMeta.setHeader("ETag", sourceMeta.getETag());
        }
        if (sourceMeta.getCacheControl() != null) {
            ossMeta.setCacheControl(sourceMeta.getCacheControl());
        }
        if (sourceMeta.getRawExpiresValue() != null) {
            ossMeta.setHeader("Expires", sourceMeta.getRawExpiresValue());
        }
        if (sourceMeta.getLastModified() != null) {
        	ossMeta.setLastModified(sourceMeta.getLastModified());
        }
        ossMeta.setUserMetadata(sourceMeta.getUserMetadata());

        setServerSideEncryption(ossMeta);

        return ossMeta;
    }
    
    /**
     * Follows the same field order as the OSS-to-OSS overload; only Expires differs.
     */
    public static com.aliyun.oss.model.ObjectMetadata build(com.amazonaws.services.s3.model.ObjectMetadata s3Meta) {
        com.aliyun.oss.model.ObjectMetadata ossMeta = new com.aliyun.oss.model.ObjectMetadata();

        setContentLength(ossMeta, s3Meta.getContentLength());
        if (s3Meta.getContentType() != null) {
            ossMeta.setContentType(s3Meta.getContentType());
        }
        if (s3Meta.getContentEncoding() != null) {
            ossMeta.setContentEncoding(s3Meta.getContentEncoding());
        }
        if (s3Meta.getContentDisposition() != null) {
            ossMeta.setContentDisposition(s3Meta.getContentDisposition());
        }
        if (s3Meta.getRawMetadata().get("Content-Language") != null) {
            ossMeta.setHeader("Content-Language", s3Meta.getRawMetadata().get("Content-Language"));
        }
        if (s3Meta.getETag() != null) {
            ossMeta.setHeader("ETag", s3Meta.getETag());
        }
        if (s3Meta.getCacheControl() != null) {
            ossMeta.setCacheControl(s3Meta.getCacheControl());
        }
        if (s3Meta.getExpirationTime() != null) {
            // S3 gives Expires as a Date, so it is rendered with the shared GMT format, which
            // worker threads take in turn (a SimpleDateFormat is not thread-safe).
            synchronized (format) {
                ossMeta.setHeader("Expires", format.format(s3Meta.getExpirationTime()));
            }
        }
        if (s3Meta.getLastModified() != null) {
        	ossMeta.setLastModified(s3Meta.getLastModified());
        }
        ossMeta.setUserMetadata(s3Meta.getUserMetadata());

        setServerSideEncryption(ossMeta);

        return ossMeta;
    }
    
    /**
     * All values come from the blob's properties, which here supply Content-Language through a
     * getter. The blob's metadata map becomes the user metadata. No Expires header is set.
     */
    public static com.aliyun.oss.model.ObjectMetadata build(CloudBlob azureBlob) {
    	com.aliyun.oss.model.ObjectMetadata ossMeta = new com.aliyun.oss.model.ObjectMetadata();

    	setContentLength(ossMeta, azureBlob.getProperties().getLength());
    	if (azureBlob.getProperties().getContentType() != null) {
    		ossMeta.setContentType(azureBlob.getProperties().getContentType());
    	}
    	if (azureBlob.getProperties().getContentEncoding() != null) {
    		ossMeta.setContentEncoding(azureBlob.getProperties().getContentEncoding());
    	}
    	if (azureBlob.getProperties().getContentDisposition() != null) {
    		ossMeta.setContentDisposition(azureBlob.getProperties().getContentDisposition());
    	}
    	if (azureBlob.getProperties().getContentLanguage() != null) {
    		ossMeta.setHeader("Content-Language", azureBlob.getProperties().getContentLanguage());
    	}
    	if (azureBlob.getProperties().getEtag() != null) {
    		ossMeta.setHeader("ETag", azureBlob.getProperties().getEtag());
    	}
    	if (azureBlob.getProperties().getCacheControl() != null) {
    		ossMeta.setCacheControl(azureBlob.getProperties().getCacheControl());
    	}
    	if (azureBlob.getProperties().getLastModified() != null) {
    		ossMeta.setLastModified(azureBlob.getProperties().getLastModified());
    	}
    	ossMeta.setUserMetadata(azureBlob.getMetadata());

    	setServerSideEncryption(ossMeta);

    	return ossMeta;
    }

    /**
     * Copies the same headers as the S3 overload, with Expires taken from an HTTP date and
     * formatted under the shared lock. User metadata is rebuilt entry by entry instead of passed
     * as one map.
     */
    public static com.aliyun.oss.model.ObjectMetadata build(com.ksyun.ks3.dto.ObjectMetadata ks3Meta) {
        com.aliyun.oss.model.ObjectMetadata ossMeta = new com.aliyun.oss.model.ObjectMetadata();

        setContentLength(ossMeta, ks3Meta.getContentLength());
        if (ks3Meta.getContentType() != null) {
            ossMeta.setContentType(ks3Meta.getContentType());
        }
        if (ks3Meta.getContentEncoding() != null) {
            ossMeta.setContentEncoding(ks3Meta.getContentEncoding());
        }
        if (ks3Meta.getContentDisposition() != null) {
            ossMeta.setContentDisposition(ks3Meta.getContentDisposition());
        }
        if (ks3Meta.getRawMetadata().get("Content-Language") != null) {
            ossMeta.setHeader("Content-Language", ks3Meta.getRawMetadata().get("Content-Language"));
        }
        if (ks3Meta.getETag() != null) {
            ossMeta.setHeader("ETag", ks3Meta.getETag());
        }
        if (ks3Meta.getCacheControl() != null) {
            ossMeta.setCacheControl(ks3Meta.getCacheControl());
        }
        if (ks3Meta.getHttpExpiresDate() != null) {
            synchronized (format) {
                ossMeta.setHeader("Expires", format.format(ks3Meta.getHttpExpiresDate()));
            }
        }
        if (ks3Meta.getLastModified() != null) {
            ossMeta.setLastModified(ks3Meta.getLastModified());
        }
	    // A key that starts with Constants.userMetaPrefix loses that prefix: with prefix P, key
	    // "Pcolor" becomes "color". Keys without the prefix are kept unchanged.
	    for (Map.Entry<String, String> s : ks3Meta.getAllUserMeta().entrySet()) {
            if(s.getKey().startsWith(Constants.userMetaPrefix)){
                ossMeta.addUserMetadata(s.getKey().substring(Constants.userMetaPrefix.length()), s.getValue());
            }else{
                ossMeta.addUserMetadata(s.getKey(), s.getValue());
            }
	    }
        setServerSideEncryption(ossMeta);
        return ossMeta;
    }

    /**
     * Only length, modification time and a MIME type guessed from the file are set. For a file
     * that does not exist, File.length() and lastModified() both return 0, giving length 0 and the
     * epoch as the date.
     */
    public static com.aliyun.oss.model.ObjectMetadata build(File file) {
        com.aliyun.oss.model.ObjectMetadata ossMeta = new com.aliyun.oss.model.ObjectMetadata();
        setContentLength(ossMeta, file.length());
        ossMeta.setLastModified(new Date(file.lastModified()));
        ossMeta.setContentType(Mimetypes.getInstance().getMimetype(file));
        setServerSideEncryption(ossMeta);
        return ossMeta;
    }
    
    /**
     * Expects a header map in the HttpURLConnection style, where the null key holds the status
     * line. Returns null, after logging, if the map is empty or the status line is not 2xx.
     */
    public static com.aliyun.oss.model.ObjectMetadata build(Map<String, List<String>> headers) {
    	if (headers.isEmpty()) {
    		LogPrint.error("headers is empty");
            return null;
    	}
    	
    	// "HTTP/1.1 200 OK" matches the pattern and passes; "HTTP/1.1 404 Not Found" fails and
    	// yields null. A map with no null key skips this check entirely.
    	if (headers.containsKey(null) && !headers.get(null).isEmpty() 
    			&& !headers.get(null).get(0).matches("HTTP/\\d.\\d 2\\d\\d.*")) {
    		LogPrint.error("http request failed, " + headers.get(null).get(0));
    		return null;
    	}
    	
    	com.aliyun.oss.model.ObjectMetadata ossMeta = new com.aliyun.oss.model.ObjectMetadata();
        // Header names are matched by exact map key, and only the first value of each list is
        // used. A non-numeric Content-Length makes Long.valueOf throw NumberFormatException out of
        // this method.
        if (headers.containsKey("Content-Length") && !headers.get("Content-Length").isEmpty()) {
            setContentLength(ossMeta, Long.valueOf(headers.get("Content-Length").get(0)));
        }
        if (headers.containsKey("Content-Type") && !headers.get("Content-Type").isEmpty()) {
        	ossMeta.setContentType(headers.get("Content-Type").get(0));
        }
        if (headers.containsKey("Content-Encoding") && !headers.get("Content-Encoding").isEmpty()) {
        	ossMeta.setContentEncoding(headers.get("Content-Encoding").get(0));
        }
        if (headers.containsKey("Content-Disposition") && !headers.get("Content-Disposition").isEmpty()) {
        	ossMeta.setContentDisposition(headers.get("Content-Disposition").get(0));
        }
        if (headers.containsKey("Content-Language") && !headers.get("Content-Language").isEmpty()) {
        	ossMeta.setHeader("Content-Language", headers.get("Content-Language").get(0));
        }
        if (headers.containsKey("ETag")) {
        	ossMeta.setHeader("ETag", headers.get("ETag").get(0));
        }
        if (headers.containsKey("Cache-Control") && !headers.get("Cache-Control").isEmpty()) {
        	ossMeta.setCacheControl(headers.get("Cache-Control").get(0));
        }
        if (headers.containsKey("Expires") && !headers.get("Expires").isEmpty()) {
        	ossMeta.setHeader("Expires", headers.get("Expires").get(0));
        }
        // An unparseable Last-Modified is logged and left unset, so the rest of the metadata is
        // still returned.
        if (headers.containsKey("Last-Modified") && !headers.get("Last-Modified").isEmpty()) {
        	try {
        		Date d = DateUtil.parseRfc822Date(headers.get("Last-Modified").get(0));
        		ossMeta.setLastModified(d);
        	} catch (Exception e) {
        		LogPrint.error("Unknow date format:" + headers.get("Last-Modified").get(0));
        	}
        }
        
        setServerSideEncryption(ossMeta);
        return ossMeta;
    }
    
    /**
     * Fields are copied without null checks. Example: putTime 14500000000000000 / 10000 gives
     * 1450000000000 ms.
     */
    public static com.aliyun.oss.model.ObjectMetadata build(FileInfo info) {
    	com.aliyun.oss.model.ObjectMetadata ossMeta = new com.aliyun.oss.model.ObjectMetadata();
    	setContentLength(ossMeta, info.fsize);
    	ossMeta.setContentType(info.mimeType);
        ossMeta.setHeader("ETag", info.hash);
        // divided by 10000 to convert putTime to milliseconds
        ossMeta.setLastModified(new Date(info.putTime / 10000));
        setServerSideEncryption(ossMeta);
        return ossMeta;
    }
    
    /**
     * Prefix that marks COS user-metadata keys, both in response headers and in the stat reply's
     * custom_headers.
     */
    private static final String COS_META = "x-cos-meta-";
    /**
     * Used with substring so that "x-cos-meta-team" becomes the user key "team".
     */
    private static final int COS_META_LEN = COS_META.length();
    /**
     * Returns null whenever build(Map) rejects the headers. Otherwise it adds each x-cos-meta-
     * header as user metadata, so "x-cos-meta-team: [ops]" becomes team=ops. The prefix match is
     * case-sensitive.
     */
    public static com.aliyun.oss.model.ObjectMetadata buildCos(Map<String, List<String>> headers) {
    	com.aliyun.oss.model.ObjectMetadata ossMeta = build(headers);
    	if (ossMeta == null) {
    	    return ossMeta;
    	}
    	
    	for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // The null key carries the status line, and calling startsWith on it would throw.
            if (entry.getKey() == null) {
            	continue;
            }
                        
            if (entry.getKey().startsWith(COS_META)) {
            	// A prefixed header with an empty value list is still stored, with "" as its
            	// value.
            	String val = "";
            	if (!entry.getValue().isEmpty()) {
            		// take the first value
            		val = entry.getValue().get(0);
            	}
        		ossMeta.addUserMetadata(entry.getKey().substring(COS_META_LEN), val);
        	}
        }
        
    	return ossMeta;
    }
    
    /**
     * Parses a JSON stat reply. A non-zero "code" gives null. A missing or ill-typed field throws
     * inside the try and also gives null. The JSONObject is built before the try, so malformed
     * JSON throws to the caller instead. The server_side_encryption property is not applied here.
     */
    public static com.aliyun.oss.model.ObjectMetadata buildCos(String statFile) {
    	com.aliyun.oss.model.ObjectMetadata ossMeta = new com.aliyun.oss.model.ObjectMetadata();
                
        JSONObject statFileJson = new JSONObject(statFile);
        try {
        	int errorcode = statFileJson.getInt("code");
        	if (errorcode != 0) {
        		LogPrint.error("cos get meta failed, errorcode:" + String.valueOf(errorcode) + " " + statFile);
        		return null;
        	}
        	
        	long filesize = statFileJson.getJSONObject("data").getLong("filesize");
        	ossMeta.setContentLength(filesize);
        	long mtime = statFileJson.getJSONObject("data").getLong("mtime");
        	// mtime is in seconds; for example, 1500000000 becomes 1500000000000 ms.
        	ossMeta.setLastModified(new Date(mtime * 1000));
            
            // If data has no custom_headers object, getJSONObject throws, and the whole call
            // returns null.
            JSONObject custom_headers = statFileJson.getJSONObject("data").getJSONObject("custom_headers");
            if (custom_headers.has("Cache-Control")) {
                ossMeta.setCacheControl(custom_headers.getString("Cache-Control"));
            }
            
            if (custom_headers.has("Content-Language")) {
                ossMeta.setHeader("Content-Language", custom_headers.getString("Content-Language"));
            }
            
            if (custom_headers.has("Content-Disposition")) {
                ossMeta.setContentDisposition(custom_headers.getString("Content-Disposition"));
            }
            
            if (custom_headers.has("Content-Type")) {
                ossMeta.setContentType(custom_headers.getString("Content-Type"));
            }
            
            if (custom_headers.has("Content-Encoding")) {
                ossMeta.setContentEncoding(custom_headers.getString("Content-Encoding"));
            }
                        
            // Only keys with the x-cos-meta- prefix become user metadata; the standard headers
            // copied above are not repeated here.
            for (Object o : custom_headers.keySet()) {
            	String key = o.toString();
            	if (key.startsWith(COS_META)) {
            		ossMeta.addUserMetadata(key.substring(COS_META_LEN), custom_headers.getString(key));
            	}
            }
        } catch (Exception e) {
        	LogPrint.error("cos get meta failed, Exception:" + e);
        	return null;
        }
                
   		return ossMeta;
    }
}
