/*
 * Starts the s3rver process on a free port and fills bucket src-bucket with the made files plus
 * 1001 small keys through the AWS S3 client. It then imports into dest/y in the oss.stub.root
 * folder and audits. startS3rver must run before the client is built, since the endpoint carries
 * its port. stop destroys the process after each test.
 */
package com.aliyun.ossimport.master.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.ImportJobRun;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the served S3 server s3rver, installed by .ci/run under .ci/npm (npm install
 * --prefix .ci/npm s3rver@3.7.1); the test starts it on a free loopback port.
 */
public class S3ImportSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null until startS3rver starts the process, so stop skips it if startup never got that far.
     */
    private Process s3rver;

    @After
    public void stop() {
        if (s3rver != null) {
            s3rver.destroy();
        }
    }

    /** The import lists by common prefixes (with a delimiter), the audit by plain pages. */
    @Test
    public void pagedBucketWithAMultiThreadScanThenAnAuditThatPasses() throws Exception {
        File root = tmp.newFolder("oss");
        System.setProperty("oss.stub.root", root.getPath());
        new File(root, "dest").mkdirs();
        String endpoint = "http://127.0.0.1:" + startS3rver();
        // The S3RVER credentials are also the job's srcAccessKey and srcSecretKey.
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials("S3RVER", "S3RVER"));
        client.setEndpoint(endpoint);
        // Uploads are sent with plain bodies rather than chunked encoding.
        client.setS3ClientOptions(S3ClientOptions.builder().disableChunkedEncoding().build());
        client.createBucket("src-bucket");
        Map<String, byte[]> files = SourceFiles.made();
        File made = tmp.newFolder("made");
        SourceFiles.write(made, files);
        for (String key : files.keySet()) {
            // Keys get the x/ prefix that srcPrefix strips again, so each arrives as dest/y/KEY.
            client.putObject("src-bucket", "x/" + key, new File(made, key));
        }
        // More keys than the listers' page of 1000, so both listings go on from a marker.
        for (int i = 0; i < 1001; i++) {
            // Keys x/many/0 to x/many/1000, each holding "m".
            client.putObject("src-bucket", "x/many/" + i, "m");
        }
        String job = "jobName=s3\nsrcType=s3\nsrcDomain=" + endpoint + "\nsrcAccessKey=S3RVER\nsrcSecretKey=S3RVER\n"
                + "srcBucket=src-bucket\nsrcPrefix=x/\ndestDomain=http://localhost\ndestAccessKey=k\ndestSecretKey=s\n"
                + "destBucket=dest\ndestPrefix=y/\nmaxMultiThreadScanDepth=3\n";

        assertEquals(Collections.singleton("Completed"), SourceFiles.states(
                ImportJobRun.run(tmp.newFolder("import"), job + "scanThreadCount=2\n")));
        SourceFiles.assertArrived(new File(root, "dest/y"), files);
        // All 1001 keys must arrive, so neither listing stopped at its first page.
        assertEquals(1001, new File(root, "dest/y/many").list().length);
        assertEquals(Collections.singleton("Completed"), SourceFiles.states(
                ImportJobRun.run(tmp.newFolder("audit"), job + "jobType=audit\n")));
    }

    private int startS3rver() throws Exception {
        File bin = new File(".ci/npm/node_modules/.bin/s3rver");
        assertTrue("s3rver is not installed: npm install --prefix .ci/npm s3rver@3.7.1", bin.canExecute());
        int port;
        // Binding port 0 yields a free port; the socket is closed so s3rver can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Output and errors go to s3rver.log in the temporary folder.
        s3rver = new ProcessBuilder(bin.getAbsolutePath(), "-d", tmp.newFolder("s3rver").getPath(),
                "-a", "127.0.0.1", "-p", String.valueOf(port), "--silent")
                .redirectErrorStream(true).redirectOutput(tmp.newFile("s3rver.log")).start();
        // Up to 100 connection attempts, 100 ms apart, about 10 seconds, before failing.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("s3rver did not start on " + port);
    }
}
