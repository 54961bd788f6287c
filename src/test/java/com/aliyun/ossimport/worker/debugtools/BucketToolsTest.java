/*
 * Each test lays out objects as files under a temporary folder named by oss.stub.root, runs one
 * debug tool through its main with fixed arguments, and checks the result through OSSClient or the
 * files themselves. The ks3 tests also start a StorageServer as host ks3 on port 80 over the same
 * root. The page size comes from the standin.maxKeys property where it is set.
 */
package com.aliyun.ossimport.worker.debugtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.ImportJobRun;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StorageServer;

/** The bucket tools, each through its main, on buckets of the object-storage stand-in. */
public class BucketToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;

    @Before
    public void root() throws Exception {
        root = tmp.newFolder("oss");
        // Set before each test, so clients created after this point work on this test's folder.
        System.setProperty("oss.stub.root", root.getPath());
    }

    /** The first sets the video types only; the second sets any known type and leaves the rest. */
    @Test
    public void changeContentTypeThenByExtension() throws Exception {
        OSSClient client = new OSSClient("e", "k", "s");
        new File(root, "b").mkdirs();
        String[] keys = {"v/a.ts", "v/b.m3u8", "c.jpg", "noext", "d.unknownext"};
        for (String key : keys) {
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentType("application/octet-stream");
            client.putObject("b", key, new ByteArrayInputStream(key.getBytes(StandardCharsets.UTF_8)), meta);
        }
        // Bucket b; the same argument array feeds both tools.
        String[] args = {"e", "k", "s", "b", "", "", "2"};
        ChangeContentType.main(args);
        assertEquals("video/mp2t", client.getObjectMetadata("b", "v/a.ts").getContentType());
        assertEquals("application/vnd.apple.mpegurl", client.getObjectMetadata("b", "v/b.m3u8").getContentType());
        assertEquals("application/octet-stream", client.getObjectMetadata("b", "c.jpg").getContentType());

        ChangeContentType2.main(args);
        // noext and d.unknownext keep the octet-stream type they were uploaded with.
        String[] types = {"video/mp2t", "application/vnd.apple.mpegurl", "image/jpeg", "application/octet-stream",
                "application/octet-stream"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], types[i], client.getObjectMetadata("b", keys[i]).getContentType());
            // Changing the type must leave the bytes alone; each object holds its own key text.
            assertArrayEquals(keys[i].getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(root, "b/" + keys[i]).toPath()));
        }
    }

    @Test
    public void cleanTestBucketEmptiesMoreThanOnePage() throws Exception {
        // 1001 keys spread over d0, d1 and d2 by i % 3, one more than the 1000 a single listing
        // returns at most.
        for (int i = 0; i < 1001; i++) {
            put("b/d" + i % 3 + "/" + i, "x");
        }
        CleanTestBucket.main(new String[] {"e", "k", "s", "b"});
        // An empty list means the d0 to d2 folders are also gone from the bucket folder.
        assertEquals(0, new File(root, "b").list().length);
    }

    /** The buckets named in CheckMd5, compared over two full pages (the last has no next marker). */
    @Test(timeout = 60000)
    public void checkMd5FinishesOnEqualBucketsOnlyAndStopsAtAChangedOrExtraObject() throws Exception {
        // 2000 equal pairs in import-service-bak and import-service-bak4, two pages of 1000 keys
        // each.
        for (int i = 0; i < 2000; i++) {
            put("import-service-bak/" + i, "v" + i);
            put("import-service-bak4/" + i, "v" + i);
        }
        assertTrue(checkMd5().endsWith("finish\n"));
        // Same key with changed content (V1500), so the run stops at key 1500.
        put("import-service-bak4/1500", "V1500");
        assertTrue(checkMd5().endsWith("failed, source.key():1500 target.key():1500\n"));
        put("import-service-bak4/1500", "v1500");
        // "999x" sorts after every other key: it starts with 9 and extends "999". It alone fills a
        // third target page while the source's third page is empty, which gives sizes 0 and 1.
        put("import-service-bak4/999x", "extra");
        assertTrue(checkMd5().endsWith("1000 null\nfailed, source.size():0 targe.size():1\n"));
    }

    /** CheckMd5 keeps its markers in static fields; each run here starts at the first page, as a new process does. */
    private String checkMd5() throws Exception {
        for (String marker : new String[] {"sourceMarker", "targetMarker"}) {
            Field field = CheckMd5.class.getDeclaredField(marker);
            field.setAccessible(true);
            field.set(null, "");
        }
        // The text the tool prints is returned for the endsWith checks.
        return ImportJobRun.output(() -> CheckMd5.main(new String[0]));
    }

    /** ListKs3's fixed host reaches the ks3 stand-in through the test's hosts file; pages of two. */
    @Test
    public void listKs3FollowsTheLastKeyAcrossPages() throws Exception {
        put("k/a", "1");
        put("k/b/c", "2");
        put("k/d", "3");
        System.setProperty("standin.maxKeys", "2");
        // The server serves root, the same folder that put writes to.
        StorageServer server = new StorageServer("ks3", 80, root);
        try {
            // With pages of two, page one holds a and b/c, so its marker is b/c. Page two holds
            // only d, which is then both first key and marker.
            assertEquals("null\nnull\nnull\nnull\nfirst:a\nmarker:b/c\nnull\nnull\nfirst:d\nmarker:d\n",
                    ImportJobRun.output(() -> ListKs3.main(new String[] {"ak", "sk", "k"})));
        } finally {
            // Stopped and cleared in finally, so a failed assertion does not leave port 80 bound
            // or the page size set for later tests.
            server.stop();
            System.clearProperty("standin.maxKeys");
        }
    }

    /** More objects than the ks3 client's 50 pooled connections: each GET gives its connection back. */
    @Test(timeout = 60000)
    public void listKs3ListsMoreObjectsThanItsConnections() throws Exception {
        // 51 objects, keys 10 through 60, all two digits, so their order as strings matches their
        // numeric order.
        for (int i = 10; i <= 60; i++) {
            put("m/" + i, "x");
        }
        StorageServer server = new StorageServer("ks3", 80, root);
        try {
            // The listing must end on 60, so all 51 GETs ran even though they outnumber the 50
            // connections.
            assertTrue(ImportJobRun.output(() -> ListKs3.main(new String[] {"ak", "sk", "m"})).endsWith("first:10\nmarker:60\n"));
        } finally {
            server.stop();
        }
    }

    /**
     * Writes straight to root/bucket/key without the client; the first path segment is the bucket.
     */
    private void put(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
