/*
 * Imports from the qiniu, cos, youpai and azure source types and then audits each one. All tests
 * share a class-wide temporary folder: root, under which each source's bucket folders are written,
 * and the oss.stub.root folder that receives the imports. startStandIns runs once before any test.
 * It starts the servers, rebuilds the default TLS context and creates the dest folder. put writes
 * the files and returns them keyed by relative path, and run builds the job text, imports into
 * dest/NAME, compares bytes and audits. The azure test also starts a blob server process, which
 * stopAzurite destroys once after all tests.
 */
package com.aliyun.ossimport.master.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.ImportJobRun;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.io.File;
import java.net.Socket;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIns;

/**
 * Sources whose SDKs name their own hosts: the JVM flags in the pom point those names at the
 * stand-ins in stubs/standin and at azurite. Each source gets the same files, with one folder one
 * entry past the lister's page size, and is imported then audited.
 */
public class NamedHostSourcesTest {
    /**
     * The same account key creates the container through the Azure client and is the job's
     * srcSecretKey, so both sides sign as the same account.
     */
    static final String AZURE_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    /**
     * The path is relative to the working directory; the azure test fails with an install hint
     * when the file is missing.
     */
    static final File AZURITE = new File(".ci/npm/node_modules/.bin/azurite-blob");

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Bucket folders are written beneath it, e.g. qiniu/qnbucket/x for the qiniu test.
     */
    static File root;
    /**
     * Static so stopAzurite can end it after all tests; it stays null when the azure test has not
     * started it.
     */
    static Process azurite;

    @BeforeClass
    public static void startStandIns() throws Exception {
        root = tmp.newFolder("standin");
        // The azure test later hands target/standin/server.p12 and StandIns.PASSWORD to the blob
        // process, so that certificate is expected in this folder.
        StandIns.start(root, new File("target/standin"));
        // A client made by an earlier test may have set up the JVM's default TLS context before the
        // trust store existed; set it up again, as a JVM started after the stand-ins would.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the JVM's default trust store.
        trust.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        // HttpsURLConnection keeps its own default socket factory, separate from
        // SSLContext.setDefault, so both are replaced.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        System.setProperty("oss.stub.root", tmp.newFolder("oss").getPath());
        // Made once for all tests; each run writes under dest/NAME, so the sources do not collide.
        new File(System.getProperty("oss.stub.root"), "dest").mkdirs();
    }

    @AfterClass
    public static void stopAzurite() {
        if (azurite != null) {
            azurite.destroy();
        }
    }

    @Test
    public void qiniuWithFoldersScannedByThreadsAndAListingOfTwoPages() throws Exception {
        // A page size of 1000 makes p/0000 to p/1000, which is 1001 keys and so needs a second
        // listing page.
        Map<String, byte[]> files = put(new File(root, "qiniu/qnbucket/x"), 1000);
        run("qiniu", "srcType=qiniu\nsrcBucket=qnbucket\nsrcPrefix=x/\nsrcDomain=http://qnbucket.bkt.clouddn.com\n"
                + "scanThreadCount=2\nmaxMultiThreadScanDepth=3\n", files);
    }

    @Test
    public void cosWithAFolderOfTwoPages() throws Exception {
        // 199 gives 200 keys in p/, one past the page.
        Map<String, byte[]> files = put(new File(root, "cos/cosbucket/x"), 199);
        // Unlike the other sources, this prefix starts with a slash.
        run("cos", "srcType=cos\nappId=1250000000\nsrcDomain=gz\nsrcBucket=cosbucket\nsrcPrefix=/x/\n", files);
    }

    @Test
    public void youpaiFromTheApiAndFromTheCdn() throws Exception {
        Map<String, byte[]> files = put(new File(root, "upyun/upbucket/x"), 1000);
        String job = "srcType=youpai\nsrcDomain=v0.api.upyun.com\nsrcBucket=upbucket\nsrcPrefix=x/\n";
        run("youpai", job, files);
        // The second run adds the CDN options to the same job. The name youpaicdn gives it its own
        // jobName, its own import and audit folders and dest/youpaicdn, so the first run's output
        // cannot satisfy its checks.
        run("youpaicdn", job + "isDownloadFromCdn=true\ncdnDomain=upbucket.b0.upaiyun.com\n", files);
    }

    @Test
    public void azureThroughAzuriteWithTwoPages() throws Exception {
        assertTrue("azurite is missing: npm install --prefix .ci/npm azurite@3.35.0", AZURITE.exists());
        azurite = new ProcessBuilder(AZURITE.getPath(), "--blobHost", "127.0.0.5", "--blobPort", "443",
                "--cert", "target/standin/server.p12", "--pwd", StandIns.PASSWORD, "--location",
                tmp.newFolder("azurite").getPath(), "--disableTelemetry", "--skipApiVersionCheck", "--silent")
                .inheritIO().start();
        // Polls up to 100 times, 200 ms apart, which is about 20 seconds; if the server never
        // listens, the loop just ends and container.create below fails.
        for (int i = 0; i < 100 && !listening("127.0.0.5", 443); i++) {
            Thread.sleep(200);
        }
        // The EndpointSuffix matches the job's srcDomain, and devstoreaccount1 is also the job's
        // srcAccessKey.
        CloudBlobContainer container = CloudStorageAccount.parse("DefaultEndpointsProtocol=https;AccountName=devstoreaccount1;"
                + "AccountKey=" + AZURE_KEY + ";EndpointSuffix=core.windows.net").createCloudBlobClient().getContainerReference("box");
        container.create();
        // The folder only receives the made files; the blobs are uploaded from the returned map
        // under x/, matching srcPrefix=x/.
        Map<String, byte[]> files = put(tmp.newFolder("azure"), 1000);
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            container.getBlockBlobReference("x/" + f.getKey()).uploadFromByteArray(f.getValue(), 0, f.getValue().length);
        }
        run("azure", "srcType=azure\nsrcDomain=core.windows.net\nsrcAccessKey=devstoreaccount1\nsrcSecretKey=" + AZURE_KEY
                + "\nsrcBucket=box\nsrcPrefix=x/\n", files);
    }

    /** Imports into dest/NAME/, checks every file, then audits. */
    private static void run(String name, String src, Map<String, byte[]> files) throws Exception {
        // Adds StandIns.AK and SK only when the source text has no srcAccessKey; azure brings its
        // own.
        String job = "jobName=" + name + "\n" + src + (src.contains("srcAccessKey") ? "" : "srcAccessKey=" + StandIns.AK
                + "\nsrcSecretKey=" + StandIns.SK + "\n") + "destDomain=http://localhost\ndestAccessKey=k\ndestSecretKey=s\n"
                + "destBucket=dest\ndestPrefix=" + name + "/\n";
        // newFolder throws if the folder already exists, so each name passed to run must be unique
        // across the class.
        assertEquals(Collections.singleton("Completed"),
                new HashSet<String>(ImportJobRun.run(tmp.newFolder(name + "-import"), job).values()));
        File dest = new File(System.getProperty("oss.stub.root"), "dest/" + name);
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            // The key is the message, naming the file that differs.
            assertArrayEquals(f.getKey(), f.getValue(), Files.readAllBytes(new File(dest, f.getKey()).toPath()));
        }
        assertEquals(Collections.singleton("Completed"),
                new HashSet<String>(ImportJobRun.run(tmp.newFolder(name + "-audit"), job + "jobType=audit\n").values()));
    }

    /** Writes the files under dir: nested keys, an empty one, a non-ASCII one, a big one, and pageSize + 1 in p/. */
    private static Map<String, byte[]> put(File dir, int pageSize) throws Exception {
        // 3 MiB + 1 = 3145729 bytes; seed 7 gives the same bytes on every run.
        byte[] big = new byte[3 * 1024 * 1024 + 1];
        new Random(7).nextBytes(big);
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("top.txt", "top".getBytes(StandardCharsets.UTF_8));
        files.put("a/b/deep.txt", "deep".getBytes(StandardCharsets.UTF_8));
        files.put("a/empty", new byte[0]);
        files.put("c/中文 名.txt", "数据".getBytes(StandardCharsets.UTF_8));
        files.put("c/big.bin", big);
        // i runs from 0 through pageSize inclusive, giving pageSize + 1 keys. %04d pads to four
        // digits, e.g. 7 becomes p/0007 and 1000 becomes p/1000.
        for (int i = 0; i <= pageSize; i++) {
            files.put(String.format("p/%04d", i), new byte[] {(byte) i});
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            File file = new File(dir, f.getKey());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), f.getValue());
        }
        return files;
    }

    private static boolean listening(String host, int port) {
        // Any accepted connection counts as listening, and the socket is closed at once.
        try (Socket s = new Socket(host, port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
