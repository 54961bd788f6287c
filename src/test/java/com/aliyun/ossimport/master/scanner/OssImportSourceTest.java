/*
 * Imports bucket src, prefix x/, into bucket dest, prefix y/, through the oss source; both buckets
 * are folders under the oss.stub.root temporary folder. The test then compares the five files byte
 * for byte and runs the same job as an audit.
 */
package com.aliyun.ossimport.master.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.aliyun.ossimport.ImportJobRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OssImportSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bucketIntoBucketWithAMultiThreadScanThenAnAuditThatPasses() throws Exception {
        File root = tmp.newFolder("oss");
        System.setProperty("oss.stub.root", root.getPath());
        // Same size and seed as SourceFiles.made, one byte past 3 MiB.
        byte[] big = new byte[3 * 1024 * 1024 + 1];
        new Random(2).nextBytes(big);
        put(root, "src/x/top.txt", "top".getBytes(StandardCharsets.UTF_8));
        put(root, "src/x/a/b/deep.txt", "deep".getBytes(StandardCharsets.UTF_8));
        put(root, "src/x/a/empty", new byte[0]);
        put(root, "src/x/c/中文.txt", "数据".getBytes(StandardCharsets.UTF_8));
        put(root, "src/x/c/big.bin", big);
        // The destination bucket's folder is made before the import.
        new File(root, "dest").mkdirs();
        String job = "jobName=oss\nsrcType=oss\nsrcDomain=http://localhost\nsrcAccessKey=k\nsrcSecretKey=s\n"
                + "srcBucket=src\nsrcPrefix=x/\ndestDomain=http://localhost\ndestAccessKey=k\ndestSecretKey=s\n"
                + "destBucket=dest\ndestPrefix=y/\nmaxMultiThreadScanDepth=3\n";

        // Only the import gets two scan threads and a task object count limit of 2; every task it
        // makes must end Completed.
        assertEquals(Collections.singleton("Completed"),
                new HashSet<String>(ImportJobRun.run(tmp.newFolder("import"), job + "scanThreadCount=2\ntaskObjectCountLimit=2\n").values()));
        for (String key : Arrays.asList("top.txt", "a/b/deep.txt", "a/empty", "c/中文.txt", "c/big.bin")) {
            // Each source file under src/x is compared with its copy under dest/y.
            assertArrayEquals(key, Files.readAllBytes(new File(root, "src/x/" + key).toPath()),
                    Files.readAllBytes(new File(root, "dest/y/" + key).toPath()));
        }
        // The audit reruns the base job with jobType=audit and none of the import-only options.
        assertEquals(Collections.singleton("Completed"),
                new HashSet<String>(ImportJobRun.run(tmp.newFolder("audit"), job + "jobType=audit\n").values()));
    }

    /**
     * Makes parent folders, so nested keys like a/b/deep.txt can be written.
     */
    private static void put(File root, String path, byte[] data) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }
}
