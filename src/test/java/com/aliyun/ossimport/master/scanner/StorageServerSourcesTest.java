/*
 * Tests the ks3 and bos source types against a StorageServer serving a temporary folder, and
 * checks that ks3 Expires metadata builds correctly on parallel threads. makeSource must run
 * before the server starts. It sets root, served and files, writes the files under
 * served/src-bucket/x and sets standin.maxKeys to 2. importAndAudit then imports with
 * taskObjectCountLimit=2, checks the bytes and audits. stop clears that property and stops the
 * server after each test, so later tests do not inherit it.
 */
package com.aliyun.ossimport.master.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.aliyun.ossimport.ImportJobRun;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.ksyun.ks3.dto.ObjectMetadata;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StorageServer;

/** The ks3 and bos sources against the stand-in StorageServer, listing in pages of two keys. */
public class StorageServerSourcesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by each test that serves files; null in the metadata test.
     */
    private StorageServer server;
    private File root;
    private File served;
    private Map<String, byte[]> files;

    @After
    public void stop() throws Exception {
        // Cleared even when no server ran, so the property never outlives a test.
        System.clearProperty("standin.maxKeys");
        if (server != null) {
            server.stop();
        }
    }

    /** Worker threads build the metadata of ks3 objects with different Expires dates at once. */
    @Test
    public void ks3ExpiresBuiltByFourThreadsAtOnce() throws Exception {
        List<ObjectMetadata> metas = new ArrayList<ObjectMetadata>();
        List<Object> expected = new ArrayList<Object>();
        // The dates are 0, 400000000000, 800000000000 and 1200000000000 ms; all differ, so a value
        // built from another thread's object would not match.
        for (int t = 0; t < 4; t++) {
            metas.add(new ObjectMetadata());
            metas.get(t).setHttpExpiresDate(new Date(t * 400000000000L));
            // Each expected value is built on one thread before the pool starts.
            expected.add(MetaBuilder.build(metas.get(t)).getRawMetadata().get("Expires"));
        }
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Object>> results = new ArrayList<Future<Object>>();
        for (int t = 0; t < 4; t++) {
            ObjectMetadata ks3 = metas.get(t);
            Object want = expected.get(t);
            results.add(pool.submit(() -> {
                // Each thread rebuilds its own object 20000 times and returns the first value that
                // differs, otherwise want, so a failed assertion shows the wrong value.
                for (int i = 0; i < 20000; i++) {
                    Object expires = MetaBuilder.build(ks3).getRawMetadata().get("Expires");
                    if (!want.equals(expires)) {
                        return expires;
                    }
                }
                return want;
            }));
        }
        for (int t = 0; t < 4; t++) {
            assertEquals(expected.get(t), results.get(t).get());
        }
        pool.shutdown();
    }

    /** The import lists by common prefixes (next marker), the audit by last key. */
    @Test
    public void ks3PagedBucketWithAMultiThreadScanThenAnAuditThatPasses() throws Exception {
        makeSource();
        server = new StorageServer("ks3", 0, served);
        importAndAudit("srcType=ks3\nsrcDomain=127.0.0.1:" + server.port() + "\nmaxMultiThreadScanDepth=3\n",
                "scanThreadCount=2\n");
    }

    /** Pages by next marker; objects last modified before importSince stay behind. */
    @Test
    public void bosPagedBucketSinceATimeThenAnAuditThatPasses() throws Exception {
        File old = new File(makeSource(), "a/old.txt");
        Files.write(old.toPath(), new byte[] {1});
        // 1000000000000 ms is 1000000000 seconds, below importSince=1200000000, while the other
        // files carry the time they were just written.
        old.setLastModified(1000000000000L);
        server = new StorageServer("bos", 0, served);
        // old.txt is not in the files map, so assertArrived ignores it and its absence is checked
        // separately.
        importAndAudit("srcType=bos\nsrcDomain=http://127.0.0.1:" + server.port() + "\nimportSince=1200000000\n", "");
        assertFalse(new File(root, "dest/y/a/old.txt").exists());
    }

    private File makeSource() throws Exception {
        root = tmp.newFolder("oss");
        System.setProperty("oss.stub.root", root.getPath());
        new File(root, "dest").mkdirs();
        served = tmp.newFolder("served");
        files = SourceFiles.made();
        File source = new File(served, "src-bucket/x");
        SourceFiles.write(source, files);
        // With pages of two keys, the five files take three pages to list.
        System.setProperty("standin.maxKeys", "2");
        return source;
    }

    private void importAndAudit(String source, String importOptions) throws Exception {
        // The shared source and destination text; each test adds its own source type and domain.
        String job = "jobName=j\n" + source + "srcAccessKey=k\nsrcSecretKey=s\nsrcBucket=src-bucket\nsrcPrefix=x/\n"
                + "destDomain=http://localhost\ndestAccessKey=k\ndestSecretKey=s\ndestBucket=dest\ndestPrefix=y/\n";
        assertEquals(Collections.singleton("Completed"), SourceFiles.states(
                ImportJobRun.run(tmp.newFolder("import"), job + importOptions + "taskObjectCountLimit=2\n")));
        SourceFiles.assertArrived(new File(root, "dest/y"), files);
        assertEquals(Collections.singleton("Completed"), SourceFiles.states(
                ImportJobRun.run(tmp.newFolder("audit"), job + "jobType=audit\n")));
    }
}
