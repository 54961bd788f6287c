/*
 * Tests the http source type, which imports URLs named in a list file. The first test serves the
 * made files from a StorageServer in files mode. Its list has a header, one row per file, a row
 * naming a file the server lacks and a row with only two columns. It runs the whole import and
 * checks the task state, the bytes that arrived and error.list. The second test only scans and
 * reads relative paths from the worker task folders. stop runs after each test.
 */
package com.aliyun.ossimport.master.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.ossimport.ImportJobRun;
import com.aliyun.ossimport.common.PathHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StorageServer;

public class HttpImportSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StorageServer server;

    @After
    public void stop() throws Exception {
        // The scan-only test starts no server, so server stays null there.
        if (server != null) {
            server.stop();
        }
    }

    /** A URL that answers 404 fails the task into its error.list; a short line is skipped; the rest arrive. */
    @Test
    public void listedUrlsArriveAndA404EndsInTheErrorList() throws Exception {
        File root = tmp.newFolder("oss");
        System.setProperty("oss.stub.root", root.getPath());
        new File(root, "dest").mkdirs();
        File served = tmp.newFolder("www");
        Map<String, byte[]> files = SourceFiles.made();
        SourceFiles.write(new File(served, "x"), files);
        // Port 0 lets the server take a free port, read back through port() to build the URLs.
        server = new StorageServer("files", 0, served);
        // The files were written under served/x, so the URL prefix ends in /x.
        String host = "http://127.0.0.1:" + server.port() + "/x";
        StringBuilder list = new StringBuilder("id domain path\n");
        for (String key : files.keySet()) {
            // These rows put a space after the id and a tab before the key, and every one of them
            // must still arrive.
            list.append("1 ").append(host).append('\t').append(key).append('\n');
        }
        // Row 2 names missing.txt, which the server does not hold; row 3 has no third column, so
        // it is the short line that gets skipped.
        list.append("2 ").append(host).append(" missing.txt\n3 ").append(host).append('\n');
        File listFile = tmp.newFile("list.txt");
        Files.write(listFile.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        String job = "jobName=http\nsrcType=http\nhttpListFilePath=" + listFile.getPath() + "\nhttpPrefixColumn=2\n"
                + "relativePathColumn=3\nhttpSeparator=/\ndestDomain=http://localhost\ndestAccessKey=k\n"
                + "destSecretKey=s\ndestBucket=dest\ndestPrefix=y/\n";

        Map<File, String> status = ImportJobRun.run(tmp.newFolder("import"), job);
        // states reduces the status map to its set of states, so every task must have ended
        // Failed.
        assertEquals(Collections.singleton("Failed"), SourceFiles.states(status));
        SourceFiles.assertArrived(new File(root, "dest/y"), files);
        // Reads error.list from the first task folder in the status map.
        String errors = new String(Files.readAllBytes(new File(status.keySet().iterator().next(), "error.list").toPath()),
                StandardCharsets.UTF_8);
        // The missing file must be listed, and top.txt, which arrived, must not be.
        assertTrue(errors, errors.contains("missing.txt") && !errors.contains("top.txt"));
    }

    /** Only the first line is a header: a later line whose id begins with "id" is imported too. */
    @Test
    public void aLineWhoseIdBeginsWithIdIsNoHeader() throws Exception {
        File listFile = tmp.newFile("list.txt");
        // Both data lines have ids starting with "id", and both paths are expected back.
        Files.write(listFile.toPath(), "id domain path\nid1 http://h/ a.txt\nid2 http://h/ b.txt\n".getBytes(StandardCharsets.UTF_8));
        File work = tmp.newFolder("scan");
        // scan returns the job name, which selects the worker task folder below.
        String jobName = ImportJobRun.scan(work, "jobName=http\nsrcType=http\nhttpListFilePath=" + listFile.getPath()
                + "\nhttpPrefixColumn=2\nrelativePathColumn=3\ndestDomain=http://localhost\ndestAccessKey=k\n"
                + "destSecretKey=s\ndestBucket=dest\n");
        Set<String> paths = new HashSet<String>();
        // Only a scan runs here, so the tasks are read from the worker tasks folder, not the
        // pending one.
        for (File task : new File(new PathHelper(work.getPath()).getWorkerTasksDir(jobName)).listFiles()) {
            paths.addAll(ImportJobRun.task(new File(task, "TASK")).getRelativePathList());
        }
        assertEquals(new HashSet<String>(Arrays.asList("a.txt", "b.txt")), paths);
    }
}
