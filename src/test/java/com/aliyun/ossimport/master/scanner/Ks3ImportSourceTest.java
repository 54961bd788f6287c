package com.aliyun.ossimport.master.scanner;

import static org.junit.Assert.assertEquals;

import com.aliyun.ossimport.ImportJobRun;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StorageServer;

public class Ks3ImportSourceTest {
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

    /** Pages of two keys: the import lists by common prefixes (next marker), the audit by last key. */
    @Test
    public void pagedBucketWithAMultiThreadScanThenAnAuditThatPasses() throws Exception {
        File root = tmp.newFolder("oss");
        System.setProperty("oss.stub.root", root.getPath());
        new File(root, "dest").mkdirs();
        File served = tmp.newFolder("ks3");
        Map<String, byte[]> files = SourceFiles.made();
        SourceFiles.write(new File(served, "src-bucket/x"), files);
        System.setProperty("standin.maxKeys", "2");
        server = new StorageServer("ks3", 0, served);
        String job = "jobName=ks3\nsrcType=ks3\nsrcDomain=127.0.0.1:" + server.port() + "\nsrcAccessKey=k\nsrcSecretKey=s\n"
                + "srcBucket=src-bucket\nsrcPrefix=x/\ndestDomain=http://localhost\ndestAccessKey=k\ndestSecretKey=s\n"
                + "destBucket=dest\ndestPrefix=y/\nmaxMultiThreadScanDepth=3\n";

        assertEquals(Collections.singleton("Completed"), SourceFiles.states(
                ImportJobRun.run(tmp.newFolder("import"), job + "scanThreadCount=2\ntaskObjectCountLimit=2\n")));
        SourceFiles.assertArrived(new File(root, "dest/y"), files);
        assertEquals(Collections.singleton("Completed"), SourceFiles.states(
                ImportJobRun.run(tmp.newFolder("audit"), job + "jobType=audit\n")));
    }
}
