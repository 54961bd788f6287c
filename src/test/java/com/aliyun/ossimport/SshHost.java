package com.aliyun.ossimport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * The worker host of the distributed programs' tests: Debian's openssh-server on a free loopback
 * port, started once per test JVM with .ci/sshd and stopped when the JVM exits. A test that needs
 * it fails when sshd is not installed.
 */
public class SshHost {
    private static File dir;
    private static int port;

    /** Starts the server if needed; returns its port. */
    public static synchronized int port() throws Exception {
        if (dir == null) {
            File d = Files.createTempDirectory("sshd").toFile();
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Process p = new ProcessBuilder(".ci/sshd", d.getPath(), String.valueOf(port)).redirectErrorStream(true)
                    .redirectOutput(new File(d, "start.log")).start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException(".ci/sshd failed: " + new String(Files.readAllBytes(new File(d, "start.log").toPath())));
            }
            dir = d;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder(".ci/sshd", "stop", d.getPath()).start().waitFor();
                    FileUtils.deleteDirectory(d);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
        }
        return port;
    }

    /** The sys.properties lines that reach this host over SSH as this user with the run's key. */
    public static String settings() throws Exception {
        return "sshPort=" + port() + "\nprivateKeyFile=" + new File(dir, "id_rsa") + "\n";
    }

    /**
     * Writes a conf dir for the distributed programs: sys.properties with workingDir workDir and
     * the given settings, and workers naming 127.0.0.1. The programs' config reload threads outlive
     * the test, so the dir stays until the JVM exits. Returns the conf dir, named "conf" as
     * JobConsole expects under the dir it is given.
     */
    public static File conf(File workDir, String settings) throws IOException {
        File dir = Files.createTempDirectory("ossimport").toFile();
        FileUtils.forceDeleteOnExit(dir);
        File conf = new File(dir, "conf");
        conf.mkdirs();
        Files.write(new File(conf, "sys.properties").toPath(), ("workingDir=" + workDir + "\nworkerUserName="
                + System.getProperty("user.name") + "\nworkerTaskThreadNum=2\nworkerMaxThroughput(KB/s)=0\n"
                + "dispatcherThreadNum=2\n" + settings).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(conf, "workers").toPath(), "127.0.0.1\n".getBytes(StandardCharsets.UTF_8));
        return conf;
    }
}
