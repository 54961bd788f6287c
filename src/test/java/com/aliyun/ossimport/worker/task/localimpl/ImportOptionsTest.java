/*
 * Each test writes source files under src, may place objects in bucket dest through an OSSClient
 * that stores them as files under root, and runs a whole job through ImportJobRun.run with extra
 * option lines. single() expects exactly one task and returns its status text. Results are checked
 * through the object files, their metadata via the client, and the task dir's TASK, error.list,
 * reTask and audit.log files. The multipart test skips the job and drives OssUploader with an
 * overridden LocalDownloader.
 */
package com.aliyun.ossimport.worker.task.localimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.ImportJobRun;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.downloader.LocalDownloader;
import com.aliyun.ossimport.worker.uploader.OssUploader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The import job's options and failure paths, each on a local folder into a stand-in bucket. */
public class ImportOptionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File root;
    File src;
    OSSClient client;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("oss");
        new File(root, "dest").mkdirs();
        // Set before the client is built and before any job runs, so everything goes into this
        // test's root.
        System.setProperty("oss.stub.root", root.getPath());
        client = new OSSClient("", "", "");
        src = tmp.newFolder("src");
    }

    @Test
    public void auditLogNamesExactlyTheChangedAndMissingObjects() throws Exception {
        write("a.txt", "aaa");
        write("b/page.html", "<b></b>");
        write("c.txt", "ccc");
        write("d.txt", "ddd");
        // A first import, then an audit of the unchanged bucket, which must pass.
        assertEquals("Completed", single(run("import", "")));
        assertEquals("Completed", single(run("audit-unchanged", "jobType=audit\n")));

        // b/page.html grows, c.txt is put again with the same bytes and an octet-stream type, and
        // d.txt is deleted; a.txt stays as imported.
        put("b/page.html", "<b>longer</b>", "text/html");
        put("c.txt", "ccc", "application/octet-stream");
        assertTrue(new File(root, "dest/d.txt").delete());
        Map<File, String> audit = run("audit-changed", "jobType=audit\n");
        assertEquals("Failed", single(audit));
        List<String> named = new ArrayList<String>();
        for (String line : Files.readAllLines(new File(audit.keySet().iterator().next(), "audit.log").toPath())) {
            // The fourth space-separated field is the key, after date, time and result; none of
            // these keys contains a space.
            named.add(line.split(" ")[3]);
        }
        Collections.sort(named);
        assertEquals(Arrays.asList("b/page.html", "c.txt", "d.txt"), named);
    }

    @Test
    public void skipExistingKeepsANewerObjectOfTheSameSizeAndUploadsAChangedOne() throws Exception {
        write("same.txt", "1234");
        write("changed.txt", "abcd");
        // same.txt is put after its source was written and has the same 4 bytes, so it is kept;
        // changed.txt has 2 bytes against 4, so it is replaced.
        put("same.txt", "XXXX", "text/plain");
        put("changed.txt", "XX", "text/plain");
        assertEquals("Completed", single(run("skip", "isSkipExistFile=true\n")));
        assertEquals("XXXX", read("same.txt"));
        assertEquals("abcd", read("changed.txt"));
    }

    @Test
    public void importSinceLeavesOutOlderFilesAndLastModifyGoesIntoTheTaskAsMilliseconds() throws Exception {
        write("old.txt", "old");
        write("at.txt", "at");
        write("new.txt", "new");
        // old.txt at 1,000,000 ms and at.txt at 2,000,000 ms; new.txt keeps the current time.
        Files.setLastModifiedTime(new File(src, "old.txt").toPath(), FileTime.fromMillis(1000000L));
        Files.setLastModifiedTime(new File(src, "at.txt").toPath(), FileTime.fromMillis(2000000L));
        // importSince is read in seconds: 2000 s is 2,000,000 ms, so old.txt is left out, and so
        // is at.txt, which sits exactly on the bound; only new.txt is uploaded.
        Map<File, String> run = run("since", "importSince=2000\nlastModify=3000\n");
        assertEquals("Completed", single(run));
        assertEquals(Arrays.asList("new.txt"), Arrays.asList(new File(root, "dest").list()));
        assertEquals(3000000L, ImportJobRun.task(new File(run.keySet().iterator().next(), "TASK")).getLastModify());
    }

    @Test
    public void recordMd5PutsTheMd5OfTheBytesOnSingleAndMultipartUploads() throws Exception {
        write("small.txt", "small");
        File big = new File(src, "big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 150 MiB plus 1 byte, all zeros except a marker written at 100 MiB, so a wrong or
            // missing part would change the md5.
            f.setLength(150L * 1024 * 1024 + 1);
            f.seek(100L * 1024 * 1024);
            f.write("in the third part".getBytes(StandardCharsets.UTF_8));
        }
        // GlobalConfig's flag is static, so it is reset in finally for the tests that follow.
        GlobalConfig.setRecordMd5(true);
        try {
            assertEquals("Completed", single(run("md5", "")));
        } finally {
            GlobalConfig.setRecordMd5(false);
        }
        for (String key : Arrays.asList("small.txt", "big.bin")) {
            String md5;
            try (InputStream in = new FileInputStream(new File(src, key))) {
                md5 = DigestUtils.md5Hex(in);
            }
            assertEquals(key, md5, client.getObjectMetadata("dest", key).getUserMetadata().get("md5"));
        }
        assertEquals(big.length(), new File(root, "dest/big.bin").length());
    }

    @Test
    public void aFileThatFailsEndsInTheErrorListAndInAReTaskOfItsOwn() throws Exception {
        write("ok.txt", "ok");
        write("x/inner.txt", "blocked");
        // An object "x" leaves no room in the stand-in's folder for "x/inner.txt".
        put("x", "file", "text/plain");
        // lastModify=3000 must reach the reTask as 3,000,000 ms, as checked below.
        Map<File, String> run = run("retask", "lastModify=3000\n");
        assertEquals("Failed", single(run));
        File taskDir = run.keySet().iterator().next();
        String errors = new String(Files.readAllBytes(new File(taskDir, "error.list").toPath()), StandardCharsets.UTF_8);
        assertTrue(errors.contains("x/inner.txt"));
        assertFalse(errors.contains("ok.txt"));
        // reTask lists only the failed path and keeps the job's lastModify.
        Protocol.TaskConfig reTask = ImportJobRun.task(new File(taskDir, "reTask"));
        assertEquals(Collections.singletonList("x/inner.txt"), reTask.getRelativePathList());
        assertEquals(3000000L, reTask.getLastModify());
        // The failed file does not stop ok.txt from being uploaded.
        assertEquals("ok", read("ok.txt"));
    }

    /** A part that cannot be read, or a source changed since the first part, ends the multipart upload. */
    @Test
    public void aMultipartUploadStoppedAfterItsFirstPartIsAborted() throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(new File(src, "big.bin"), "rw")) {
            f.setLength(150L * 1024 * 1024 + 1);
        }
        // buildPartial skips protobuf's required-field check, so only the target config has to be
        // set.
        OssUploader uploader = new OssUploader(Protocol.TaskConfig.newBuilder().setTargetOssConfig(Protocol.CloudConfig.newBuilder()
                .setDomain("http://localhost").setAccessId("k").setBucket("dest").setPrefix("")).buildPartial());
        // In the first pass every part after the first reads as null. In the second every part is
        // served, but with an ETag "v" + start that differs between parts, so the source looks
        // changed after the first part.
        for (final boolean unreadable : new boolean[] {true, false}) {
            assertFalse(uploader.upload(new LocalDownloader(Protocol.LocalConfig.newBuilder().setPrefix(src + "/").build()) {
                @Override
                public Data getData(String path, long start, long end) {
                    Data data = unreadable && start > 0 ? null : super.getData(path, start, end);
                    if (data != null) {
                        data.getMeta().setHeader("ETag", "v" + start);
                    }
                    return data;
                }
            }, "big.bin"));
            // No upload is left behind: the .uploads folder under root is empty after each pass.
            assertEquals(0, new File(root, ".uploads").list().length);
        }
    }

    private Map<File, String> run(String name, String options) throws Exception {
        // Each job gets its own working folder named after it; the options are appended to the
        // base job file.
        return ImportJobRun.run(tmp.newFolder(name), "jobName=" + name + "\nsrcType=local\nsrcPrefix=" + src + "/\n"
                + "destDomain=http://localhost\ndestAccessKey=k\ndestSecretKey=s\ndestBucket=dest\n" + options);
    }

    private static String single(Map<File, String> status) {
        assertEquals(1, status.size());
        return status.values().iterator().next();
    }

    private void write(String path, String text) throws Exception {
        File f = new File(src, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void put(String key, String text, String contentType) {
        ObjectMetadata meta = new ObjectMetadata();
        meta.setContentType(contentType);
        client.putObject("dest", key, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), meta);
    }

    private String read(String key) throws Exception {
        return new String(Files.readAllBytes(new File(root, "dest/" + key).toPath()), StandardCharsets.UTF_8);
    }
}
