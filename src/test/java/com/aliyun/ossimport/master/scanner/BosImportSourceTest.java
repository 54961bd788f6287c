package com.aliyun.ossimport.master.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.aliyun.ossimport.ImportJobRun;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StorageServer;

public class BosImportSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StorageServer server;

    @After
    public void stop() throws Exception {
        System.clearProperty("standin.maxKeys");
        if (server != null) {
            server.stop();
        }
    }

    /** Pages of two keys by next marker; objects last modified before importSince stay behind. */
    @Test
    public void pagedBucketSinceATimeThenAnAuditThatPasses() throws Exception {
        File root = tmp.newFolder("oss");
        System.setProperty("oss.stub.root", root.getPath());
        new File(root, "dest").mkdirs();
        File served = tmp.newFolder("bos");
        Map<String, byte[]> files = SourceFiles.made();
        SourceFiles.write(new File(served, "src-bucket/x"), files);
        File old = new File(served, "src-bucket/x/a/old.txt");
        Files.write(old.toPath(), new byte[] {1});
        old.setLastModified(1000000000000L);
        System.setProperty("standin.maxKeys", "2");
        server = new StorageServer("bos", 0, served);
        String job = "jobName=bos\nsrcType=bos\nsrcDomain=http://127.0.0.1:" + server.port() + "\nsrcAccessKey=k\n"
                + "srcSecretKey=s\nsrcBucket=src-bucket\nsrcPrefix=x/\ndestDomain=http://localhost\ndestAccessKey=k\n"
                + "destSecretKey=s\ndestBucket=dest\ndestPrefix=y/\nimportSince=1200000000\n";

        assertEquals(Collections.singleton("Completed"), SourceFiles.states(
                ImportJobRun.run(tmp.newFolder("import"), job + "taskObjectCountLimit=2\n")));
        SourceFiles.assertArrived(new File(root, "dest/y"), files);
        assertFalse(new File(root, "dest/y/a/old.txt").exists());
        assertEquals(Collections.singleton("Completed"), SourceFiles.states(
                ImportJobRun.run(tmp.newFolder("audit"), job + "jobType=audit\n")));
    }
}
