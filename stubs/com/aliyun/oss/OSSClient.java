// Stand-in for the object-storage SDK that keeps buckets as folders on this machine.
package com.aliyun.oss;

import com.aliyun.oss.common.utils.HttpUtil;
import com.aliyun.oss.internal.Mimetypes;
import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.SimplifiedObjectMeta;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A client whose store is a folder on this machine. Endpoint, keys and configuration are accepted
 * and ignored.
 *
 * <p>The root folder is the system property "oss.stub.root", else the environment variable
 * OSS_STUB_ROOT, else "&lt;java.io.tmpdir&gt;/oss-stub". Layout under the root:
 * <ul>
 * <li>&lt;bucket&gt;/&lt;key&gt; - the object's bytes; slashes in the key make subfolders. The
 * bucket folder must already exist.</li>
 * <li>.meta/&lt;bucket&gt;/&lt;key&gt;.properties - the object's headers, user metadata and
 * ETag.</li>
 * <li>.uploads/&lt;uploadId&gt;/ - parts of unfinished multipart uploads.</li>
 * <li>.tmp/ - files being written.</li>
 * </ul>
 * Bucket names cannot start with '.', so these folders never clash with a bucket. ETags are the
 * upper-case MD5 hex of the bytes, also for multipart uploads. Last-Modified is the file's
 * modification time. Keys that cannot be plain files are refused: empty keys, keys that start
 * or end with '/', or have an empty, "." or ".." segment; and "a" and "a/b" cannot both exist.
 */
public class OSSClient implements OSS {

    private static final String META_DIR = ".meta";
    private static final String UPLOADS_DIR = ".uploads";
    private static final String TEMP_DIR = ".tmp";
    private static final String META_SUFFIX = ".properties";
    private static final String UPLOAD_INFO = "upload.properties";
    private static final String HEADER_PREFIX = "h.";
    private static final String USER_PREFIX = "u.";

    /** Headers worked out from the stored file each time, so never kept. */
    private static final Set<String> DERIVED_HEADERS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    static {
        Collections.addAll(DERIVED_HEADERS, "Content-Length", "ETag", "Last-Modified", "Content-Range");
    }

    /** The service's key order: by Unicode code point, which is UTF-8 byte order. */
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            return compareKeys(a, b);
        }
    };

    private final Path root;

    public OSSClient(String endpoint, String accessKeyId, String secretAccessKey) {
        this(endpoint, accessKeyId, secretAccessKey, null);
    }

    public OSSClient(String endpoint, String accessKeyId, String secretAccessKey, ClientConfiguration config) {
        this.root = rootFolder();
    }

    private static Path rootFolder() {
        String dir = System.getProperty("oss.stub.root");
        if (dir == null || dir.isEmpty()) {
            dir = System.getenv("OSS_STUB_ROOT");
        }
        if (dir == null || dir.isEmpty()) {
            dir = Paths.get(System.getProperty("java.io.tmpdir"), "oss-stub").toString();
        }
        return Paths.get(dir).toAbsolutePath().normalize();
    }

    /**
     * The client still works after this call in this stub, whereas the SDK's client cannot be used
     * once it has been shut down.
     */
    @Override
    public void shutdown() {
        // Nothing to release.
    }

    // ---------------------------------------------------------------- reading

    @Override
    public ObjectMetadata getObjectMetadata(String bucketName, String key) {
        Path file = existingObject(bucketName, key);
        try {
            return readMetadata(bucketName, key, file);
        } catch (NoSuchFileException e) {
            throw noSuchKey(bucketName, key);
        } catch (IOException e) {
            throw new ClientException("Cannot read " + bucketName + "/" + key + ": " + e, e);
        }
    }

    @Override
    public SimplifiedObjectMeta getSimplifiedObjectMeta(String bucketName, String key) {
        ObjectMetadata meta = getObjectMetadata(bucketName, key);
        return new SimplifiedObjectMeta(meta.getContentLength(), meta.getLastModified(), meta.getETag());
    }

    @Override
    public OSSObject getObject(String bucketName, String key) {
        return getObject(new GetObjectRequest(bucketName, key));
    }

    @Override
    public OSSObject getObject(GetObjectRequest request) {
        String bucketName = request.getBucketName();
        String key = request.getKey();
        Path file = existingObject(bucketName, key);
        try {
            ObjectMetadata meta = readMetadata(bucketName, key, file);
            long size = meta.getContentLength();
            long start = 0;
            long end = size - 1;
            long[] range = request.getRange();
            // A range that does not fit the object is ignored and the whole object is returned.
            if (range != null && size > 0) {
                long s = range[0];
                long e = range[1];
                if (s >= 0 && e >= s && s < size) {
                    start = s;
                    end = Math.min(e, size - 1);
                } else if (s >= 0 && e == -1 && s < size) {
                    start = s;
                } else if (s == -1 && e > 0) {
                    start = Math.max(0, size - e);
                }
            }
            long length = end - start + 1;
            // Only Content-Length reflects the range here. No Content-Range header is set, unlike
            // a ranged response from the service.
            meta.setContentLength(length);
            return new OSSObject(new RangeInputStream(file, start, length), meta);
        } catch (NoSuchFileException e) {
            throw noSuchKey(bucketName, key);
        } catch (IOException e) {
            throw new ClientException("Cannot read " + bucketName + "/" + key + ": " + e, e);
        }
    }

    @Override
    public ObjectListing listObjects(ListObjectsRequest request) {
        String bucketName = request.getBucketName();
        Path bucketDir = bucketDir(bucketName);
        String prefix = orEmpty(request.getPrefix());
        String marker = orEmpty(request.getMarker());
        String delimiter = orEmpty(request.getDelimiter());
        int maxKeys = request.getMaxKeys() == null ? 100 : request.getMaxKeys();
        if (maxKeys < 1 || maxKeys > 1000) {
            throw new OSSException("InvalidArgument", "max-keys must be between 1 and 1000, not " + maxKeys);
        }
        String encodingType = orEmpty(request.getEncodingType());
        boolean urlEncode = encodingType.equals("url");
        if (!urlEncode && !encodingType.isEmpty()) {
            throw new OSSException("InvalidArgument", "Unknown encoding type: " + encodingType);
        }

        List<String> keys = new ArrayList<String>();
        for (String key : keysUnder(bucketDir, prefix)) {
            if (key.startsWith(prefix) && compareKeys(key, marker) > 0) {
                keys.add(key);
            }
        }
        Collections.sort(keys, KEY_ORDER);

        List<OSSObjectSummary> summaries = new ArrayList<OSSObjectSummary>();
        List<String> commonPrefixes = new ArrayList<String>();
        String last = null;
        String lastPrefix = null;
        int count = 0;
        boolean truncated = false;
        for (String key : keys) {
            String commonPrefix = null;
            if (!delimiter.isEmpty()) {
                int at = key.indexOf(delimiter, prefix.length());
                if (at >= 0) {
                    commonPrefix = key.substring(0, at + delimiter.length());
                }
            }
            if (commonPrefix != null) {
                // A prefix is given once; one not after the marker was given on an earlier page.
                if (commonPrefix.equals(lastPrefix) || compareKeys(commonPrefix, marker) <= 0) {
                    continue;
                }
                if (count == maxKeys) {
                    truncated = true;
                    break;
                }
                commonPrefixes.add(urlEncode ? HttpUtil.urlEncode(commonPrefix, "UTF-8") : commonPrefix);
                lastPrefix = commonPrefix;
                last = commonPrefix;
                count++;
            } else {
                if (count == maxKeys) {
                    truncated = true;
                    break;
                }
                Path file = bucketDir.resolve(key);
                OSSObjectSummary summary;
                try {
                    long size = Files.size(file);
                    long mtime = Files.getLastModifiedTime(file).toMillis();
                    String eTag = eTagOf(bucketName, key, file, size, mtime);
                    String shownKey = urlEncode ? HttpUtil.urlEncode(key, "UTF-8") : key;
                    summary = new OSSObjectSummary(bucketName, shownKey, size, new Date(mtime), eTag);
                } catch (NoSuchFileException e) {
                    continue; // deleted while listing
                } catch (IOException e) {
                    throw new ClientException("Cannot read " + bucketName + "/" + key + ": " + e, e);
                }
                summaries.add(summary);
                last = key;
                count++;
            }
        }
        String nextMarker = null;
        if (truncated) {
            nextMarker = urlEncode ? HttpUtil.urlEncode(last, "UTF-8") : last;
        }
        return new ObjectListing(summaries, commonPrefixes, nextMarker, truncated);
    }

    // ---------------------------------------------------------------- writing

    @Override
    public void putObject(String bucketName, String key, InputStream input, ObjectMetadata metadata) {
        Path bucketDir = bucketDir(bucketName);
        checkKey(key);
        ObjectMetadata meta = metadata == null ? new ObjectMetadata() : metadata;
        // A given Content-Length says exactly how many bytes to take from the stream.
        long length = meta.getRawMetadata().get("Content-Length") == null ? -1 : meta.getContentLength();
        Path tmp = null;
        try {
            tmp = newTempFile();
            String eTag = writeStream(input, tmp, length);
            commit(bucketName, bucketDir, key, tmp, meta, eTag);
            tmp = null;
        } catch (IOException e) {
            throw new ClientException("Cannot store " + bucketName + "/" + key + ": " + e, e);
        } finally {
            closeQuietly(input);
            deleteQuietly(tmp);
        }
    }

    @Override
    public void copyObject(CopyObjectRequest request) {
        String sourceBucket = request.getSourceBucketName();
        String sourceKey = request.getSourceKey();
        Path sourceFile = existingObject(sourceBucket, sourceKey);
        String bucketName = request.getDestinationBucketName();
        String key = request.getDestinationKey();
        Path bucketDir = bucketDir(bucketName);
        checkKey(key);
        Path tmp = null;
        try {
            ObjectMetadata meta = request.getNewObjectMetadata();
            if (meta == null) {
                meta = readMetadata(sourceBucket, sourceKey, sourceFile);
            }
            tmp = newTempFile();
            String eTag;
            InputStream in = Files.newInputStream(sourceFile);
            try {
                eTag = writeStream(in, tmp, -1);
            } finally {
                in.close();
            }
            commit(bucketName, bucketDir, key, tmp, meta, eTag);
            tmp = null;
        } catch (NoSuchFileException e) {
            throw noSuchKey(sourceBucket, sourceKey);
        } catch (IOException e) {
            throw new ClientException("Cannot copy " + sourceBucket + "/" + sourceKey
                    + " to " + bucketName + "/" + key + ": " + e, e);
        } finally {
            deleteQuietly(tmp);
        }
    }

    /**
     * Keys that do not exist are passed over, as the service does.
     */
    @Override
    public void deleteObjects(DeleteObjectsRequest request) {
        String bucketName = request.getBucketName();
        Path bucketDir = bucketDir(bucketName);
        Path metaBucketDir = root.resolve(META_DIR).resolve(bucketName);
        for (String key : request.getKeys()) {
            if (!isValidKey(key)) {
                continue;
            }
            try {
                Path file = bucketDir.resolve(key);
                if (Files.isRegularFile(file) && Files.deleteIfExists(file)) {
                    prune(file.getParent(), bucketDir);
                }
                Path metaFile = metaFile(bucketName, key);
                if (Files.deleteIfExists(metaFile)) {
                    prune(metaFile.getParent(), metaBucketDir);
                }
            } catch (IOException e) {
                throw new ClientException("Cannot delete " + bucketName + "/" + key + ": " + e, e);
            }
        }
    }

    // ---------------------------------------------------------------- multipart upload

    @Override
    public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
        bucketDir(request.getBucketName());
        checkKey(request.getKey());
        String uploadId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        Properties info = new Properties();
        info.setProperty("bucket", request.getBucketName());
        info.setProperty("key", request.getKey());
        putMetadata(info, request.getObjectMetadata());
        try {
            Path dir = root.resolve(UPLOADS_DIR).resolve(uploadId);
            Files.createDirectories(dir);
            OutputStream out = Files.newOutputStream(dir.resolve(UPLOAD_INFO));
            try {
                info.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ClientException("Cannot start an upload of " + request.getKey() + ": " + e, e);
        }
        return new InitiateMultipartUploadResult(uploadId);
    }

    @Override
    public UploadPartResult uploadPart(UploadPartRequest request) {
        InputStream input = request.getInputStream();
        Path tmp = null;
        try {
            Path dir = uploadDir(request.getBucketName(), request.getKey(), request.getUploadId());
            int partNumber = request.getPartNumber();
            if (partNumber < 1 || partNumber > 10000) {
                throw new OSSException("InvalidArgument", "Part number must be between 1 and 10000, not " + partNumber);
            }
            tmp = newTempFile();
            String eTag = writeStream(input, tmp, request.getPartSize());
            // No folders are made here: an aborted upload must stay gone.
            Files.move(tmp, dir.resolve(partNumber + ".part"), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            tmp = null;
            return new UploadPartResult(new PartETag(partNumber, eTag));
        } catch (NoSuchFileException e) {
            throw noSuchUpload(request.getUploadId());
        } catch (IOException e) {
            throw new ClientException("Cannot store part of " + request.getKey() + ": " + e, e);
        } finally {
            closeQuietly(input);
            deleteQuietly(tmp);
        }
    }

    @Override
    public void completeMultipartUpload(CompleteMultipartUploadRequest request) {
        String bucketName = request.getBucketName();
        String key = request.getKey();
        Path dir = uploadDir(bucketName, key, request.getUploadId());
        Path bucketDir = bucketDir(bucketName);
        List<PartETag> parts = new ArrayList<PartETag>(request.getPartETags());
        if (parts.isEmpty()) {
            throw new OSSException("InvalidRequest", "No parts given for " + key);
        }
        // Parts are sorted here, so a list out of order is accepted. The service instead refuses
        // parts not given in ascending order with InvalidPartOrder. This stub also never checks
        // the service's minimum size for parts other than the last.
        Collections.sort(parts, new Comparator<PartETag>() {
            @Override
            public int compare(PartETag a, PartETag b) {
                return Integer.compare(a.getPartNumber(), b.getPartNumber());
            }
        });
        Path tmp = null;
        try {
            Properties info = loadProperties(dir.resolve(UPLOAD_INFO));
            tmp = newTempFile();
            MessageDigest whole = md5();
            OutputStream out = Files.newOutputStream(tmp);
            try {
                int previous = 0;
                byte[] buf = new byte[64 * 1024];
                for (PartETag part : parts) {
                    int number = part.getPartNumber();
                    if (number == previous) {
                        throw new OSSException("InvalidPartOrder", "Part " + number + " is listed twice");
                    }
                    previous = number;
                    Path partFile = dir.resolve(number + ".part");
                    if (!Files.isRegularFile(partFile)) {
                        throw new OSSException("InvalidPart", "Part " + number + " was not uploaded");
                    }
                    MessageDigest partDigest = md5();
                    InputStream in = Files.newInputStream(partFile);
                    try {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            whole.update(buf, 0, n);
                            partDigest.update(buf, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    if (!hex(partDigest.digest()).equalsIgnoreCase(unquote(part.getETag()))) {
                        throw new OSSException("InvalidPart", "The ETag of part " + number + " does not match");
                    }
                }
            } finally {
                out.close();
            }
            // The MD5 of the joined bytes becomes the object's ETag in this stub. The service
            // gives a multipart object an ETag that is not the MD5 of its bytes.
            commit(bucketName, bucketDir, key, tmp, metadataFrom(info), hex(whole.digest()));
            tmp = null;
            deleteTree(dir);
        } catch (IOException e) {
            throw new ClientException("Cannot complete the upload of " + key + ": " + e, e);
        } finally {
            deleteQuietly(tmp);
        }
    }

    @Override
    public void abortMultipartUpload(AbortMultipartUploadRequest request) {
        Path dir = uploadDir(request.getBucketName(), request.getKey(), request.getUploadId());
        try {
            deleteTree(dir);
        } catch (IOException e) {
            throw new ClientException("Cannot abort the upload of " + request.getKey() + ": " + e, e);
        }
    }

    // ---------------------------------------------------------------- paths and checks

    private Path bucketDir(String bucketName) {
        // Only empty names, a leading '.', and slashes or backslashes are refused here. The
        // service's bucket naming rules are stricter: 3 to 63 lower-case letters, digits and
        // hyphens.
        if (bucketName == null || bucketName.isEmpty() || bucketName.startsWith(".")
                || bucketName.indexOf('/') >= 0 || bucketName.indexOf('\\') >= 0) {
            throw new OSSException("InvalidBucketName", "Invalid bucket name: " + bucketName);
        }
        Path dir = root.resolve(bucketName);
        if (!Files.isDirectory(dir)) {
            throw new OSSException("NoSuchBucket", "The specified bucket does not exist: " + bucketName
                    + " (no folder " + dir + ")");
        }
        return dir;
    }

    private Path existingObject(String bucketName, String key) {
        Path bucketDir = bucketDir(bucketName);
        if (!isValidKey(key)) {
            throw noSuchKey(bucketName, key);
        }
        Path file = bucketDir.resolve(key);
        if (!Files.isRegularFile(file)) {
            throw noSuchKey(bucketName, key);
        }
        return file;
    }

    private Path metaFile(String bucketName, String key) {
        return root.resolve(META_DIR).resolve(bucketName).resolve(key + META_SUFFIX);
    }

    /**
     * The folder of an upload that was started for this bucket and key.
     */
    private Path uploadDir(String bucketName, String key, String uploadId) {
        bucketDir(bucketName);
        if (uploadId == null || !uploadId.matches("[0-9A-F]{32}")) {
            throw noSuchUpload(uploadId);
        }
        Path dir = root.resolve(UPLOADS_DIR).resolve(uploadId);
        Properties info;
        try {
            info = loadProperties(dir.resolve(UPLOAD_INFO));
        } catch (IOException e) {
            throw new ClientException("Cannot read upload " + uploadId + ": " + e, e);
        }
        if (!bucketName.equals(info.getProperty("bucket")) || key == null || !key.equals(info.getProperty("key"))) {
            throw noSuchUpload(uploadId);
        }
        return dir;
    }

    private static boolean isValidKey(String key) {
        if (key == null || key.isEmpty() || key.indexOf('\0') >= 0) {
            return false;
        }
        for (String segment : key.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private static void checkKey(String key) {
        if (!isValidKey(key)) {
            // The service accepts keys this refuses, such as keys ending in '/' used as folders.
            // The service limits a key to 1023 bytes, which is not checked here.
            throw new OSSException("InvalidObjectName", "This local store cannot keep an object named \"" + key + "\"");
        }
    }

    private static OSSException noSuchKey(String bucketName, String key) {
        return new OSSException("NoSuchKey", "The specified key does not exist: " + bucketName + "/" + key);
    }

    private static OSSException noSuchUpload(String uploadId) {
        return new OSSException("NoSuchUpload", "The specified upload does not exist: " + uploadId);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String unquote(String eTag) {
        return eTag == null ? "" : eTag.replace("\"", "");
    }

    private static int compareKeys(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i);
            int cb = b.codePointAt(j);
            if (ca != cb) {
                return ca < cb ? -1 : 1;
            }
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    /**
     * Keys of all files in the bucket that may start with the prefix, walking only the prefix's
     * folder.
     */
    private static List<String> keysUnder(final Path bucketDir, String prefix) {
        final List<String> keys = new ArrayList<String>();
        Path start = bucketDir;
        int slash = prefix.lastIndexOf('/');
        if (slash > 0) {
            start = bucketDir.resolve(prefix.substring(0, slash)).normalize();
            if (!start.startsWith(bucketDir) || !Files.isDirectory(start)) {
                return keys;
            }
        }
        try {
            Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile() || (attrs.isSymbolicLink() && Files.isRegularFile(file))) {
                        keys.add(bucketDir.relativize(file).toString().replace(File.separatorChar, '/'));
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new ClientException("Cannot list " + start + ": " + e, e);
        }
        return keys;
    }

    // ---------------------------------------------------------------- files and metadata

    private Path newTempFile() throws IOException {
        Path dir = root.resolve(TEMP_DIR);
        Files.createDirectories(dir);
        return Files.createTempFile(dir, "write-", ".tmp");
    }

    /**
     * Copies the stream into the file and returns the MD5 hex of the bytes. With a length of 0 or
     * more exactly that many bytes are taken, and a shorter stream is an error.
     */
    private static String writeStream(InputStream in, Path target, long length) throws IOException {
        if (in == null) {
            throw new ClientException("No input stream given");
        }
        MessageDigest digest = md5();
        OutputStream out = Files.newOutputStream(target);
        try {
            byte[] buf = new byte[64 * 1024];
            long left = length;
            while (length < 0 || left > 0) {
                int want = length < 0 ? buf.length : (int) Math.min(buf.length, left);
                int n = in.read(buf, 0, want);
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                left -= n;
            }
            if (length >= 0 && left > 0) {
                throw new ClientException("The stream ended after " + (length - left) + " of " + length + " bytes");
            }
        } finally {
            out.close();
        }
        return hex(digest.digest());
    }

    /**
     * Moves the written file into place as the object and stores its metadata beside it.
     */
    private void commit(String bucketName, Path bucketDir, String key, Path tmp, ObjectMetadata meta, String eTag)
            throws IOException {
        Path target = bucketDir.resolve(key);
        move(tmp, target);
        Properties props = new Properties();
        props.setProperty("etag", eTag);
        props.setProperty("size", String.valueOf(Files.size(target)));
        props.setProperty("mtime", String.valueOf(Files.getLastModifiedTime(target).toMillis()));
        putMetadata(props, meta);
        Path metaTmp = newTempFile();
        try {
            OutputStream out = Files.newOutputStream(metaTmp);
            try {
                props.store(out, null);
            } finally {
                out.close();
            }
            move(metaTmp, metaFile(bucketName, key));
            metaTmp = null;
        } finally {
            deleteQuietly(metaTmp);
        }
    }

    /**
     * Replaces the target with the source file, making the target's folders as needed.
     */
    private static void move(Path source, Path target) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                Files.createDirectories(target.getParent());
                try {
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (NoSuchFileException e) {
                // A delete may have removed the emptied folder just now; make it again.
                if (attempt >= 5 || !Files.exists(source)) {
                    throw e;
                }
            }
        }
    }

    private static void putMetadata(Properties props, ObjectMetadata meta) {
        if (meta == null) {
            return;
        }
        for (Map.Entry<String, Object> header : meta.getRawMetadata().entrySet()) {
            if (header.getValue() != null && !DERIVED_HEADERS.contains(header.getKey())) {
                props.setProperty(HEADER_PREFIX + header.getKey(), header.getValue().toString());
            }
        }
        // User metadata travels as HTTP headers, so names come back in lower case.
        for (Map.Entry<String, String> user : meta.getUserMetadata().entrySet()) {
            if (user.getKey() != null && user.getValue() != null) {
                props.setProperty(USER_PREFIX + user.getKey().toLowerCase(Locale.ROOT), user.getValue());
            }
        }
    }

    private static ObjectMetadata metadataFrom(Properties props) {
        ObjectMetadata meta = new ObjectMetadata();
        for (String name : new TreeSet<String>(props.stringPropertyNames())) {
            if (name.startsWith(HEADER_PREFIX)) {
                meta.setHeader(name.substring(HEADER_PREFIX.length()), props.getProperty(name));
            } else if (name.startsWith(USER_PREFIX)) {
                meta.addUserMetadata(name.substring(USER_PREFIX.length()), props.getProperty(name));
            }
        }
        return meta;
    }

    private ObjectMetadata readMetadata(String bucketName, String key, Path file) throws IOException {
        Properties props = loadProperties(metaFile(bucketName, key));
        long size = Files.size(file);
        long mtime = Files.getLastModifiedTime(file).toMillis();
        ObjectMetadata meta = metadataFrom(props);
        if (meta.getContentType() == null) {
            meta.setContentType(Mimetypes.getInstance().getMimetype(key));
        }
        meta.setContentLength(size);
        meta.setHeader("ETag", eTagOf(props, file, size, mtime));
        meta.setLastModified(new Date(mtime));
        return meta;
    }

    private String eTagOf(String bucketName, String key, Path file, long size, long mtime) throws IOException {
        return eTagOf(loadProperties(metaFile(bucketName, key)), file, size, mtime);
    }

    /**
     * The stored ETag, or the MD5 worked out again when the file was put there or changed by other
     * means than this client.
     */
    private static String eTagOf(Properties props, Path file, long size, long mtime) throws IOException {
        String eTag = props.getProperty("etag");
        if (eTag != null && String.valueOf(size).equals(props.getProperty("size"))
                && String.valueOf(mtime).equals(props.getProperty("mtime"))) {
            return eTag;
        }
        MessageDigest digest = md5();
        InputStream in = Files.newInputStream(file);
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return hex(digest.digest());
    }

    private static Properties loadProperties(Path file) throws IOException {
        Properties props = new Properties();
        try {
            InputStream in = Files.newInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (NoSuchFileException e) {
            // no sidecar: the file was put into the bucket folder by other means
        }
        return props;
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return sb.toString();
    }

    /**
     * Removes emptied folders from dir upwards, stopping below top or at the first folder that is
     * not empty.
     */
    private static void prune(Path dir, Path top) {
        while (dir != null && dir.startsWith(top) && !dir.equals(top)) {
            try {
                Files.delete(dir);
            } catch (IOException e) {
                return;
            }
            dir = dir.getParent();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                Files.deleteIfExists(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void deleteQuietly(Path file) {
        if (file != null) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Reads length bytes of a file from start, and closes the file once they are read.
     */
    private static final class RangeInputStream extends InputStream {
        private final RandomAccessFile file;
        private long remaining;
        private boolean closed;

        RangeInputStream(Path path, long start, long length) throws IOException {
            file = new RandomAccessFile(path.toFile(), "r");
            try {
                file.seek(start);
            } catch (IOException e) {
                file.close();
                throw e;
            }
            remaining = length;
            if (remaining <= 0) {
                close();
            }
        }

        @Override
        public int read() throws IOException {
            if (closed || remaining <= 0) {
                close();
                return -1;
            }
            int b = file.read();
            if (b < 0) {
                close();
                return -1;
            }
            remaining--;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (closed || remaining <= 0) {
                close();
                return -1;
            }
            int n = file.read(b, off, (int) Math.min(len, remaining));
            if (n < 0) {
                close();
                return -1;
            }
            remaining -= n;
            if (remaining <= 0) {
                close();
            }
            return n;
        }

        @Override
        public int available() {
            return closed ? 0 : (int) Math.min(remaining, Integer.MAX_VALUE);
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                remaining = 0;
                file.close();
            }
        }
    }
}
