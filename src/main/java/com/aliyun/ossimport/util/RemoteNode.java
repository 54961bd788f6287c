/*
 * Implements Node for a remote host over SSH using the ch.ethz.ssh2 library. File transfers use
 * SCP on one connection, while existence checks, renames, moves, removal and directory creation
 * run shell commands through sessions on a second connection. Each connection has its own lock, is
 * opened lazily by getConn, and is closed and cleared after a failure so the next call reconnects.
 * Shell arguments are single-quoted by shellQuote, and a command counts as successful only when
 * its exit status is 0.
 */
package com.aliyun.ossimport.util;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPInputStream;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import com.aliyun.ossimport.common.LogPrint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class RemoteNode implements Node {
    /**
     * Used only for SCP transfers; guarded by scpLock, and null until first use or after a reset.
     */
    private Connection scpConn = null;
    /**
     * Used only for command sessions and guarded by sessionLock, so commands and transfers do not
     * wait on the same lock.
     */
    private Connection sessionConn = null;
    private Object scpLock = new Object();
    private Object sessionLock = new Object();
    private String ip;
    private int port;
    private String userName;
    private String password;
    private String privateKeyFile;
    /**
     * 300000 ms, five minutes: the longest execCommand waits for a command's exit status.
     */
    private static final int DEFAULT_TIMEOUT = 1000 * 60 * 5;
    /**
     * 10000 ms, ten seconds, used as both the connect timeout and the key exchange timeout in
     * getConn.
     */
    private static final int DEFAULT_CONN_TIMEOUT = 1000 * 10;

    /**
     * No connection is made here; the first transfer or command opens one.
     */
    public RemoteNode(String ip, int port, String userName, String password, String privateKeyFile) {
        this.ip = ip;
        this.userName = userName;
        this.password = password;
        this.privateKeyFile = privateKeyFile;
        this.port = port;
    }

    @Override
    public String getIp() {
        return ip;
    }

    /**
     * 从远端复制文件到本地
     * @param path 源路径
     * @param destFilePath 目标文件路径
     */
    @Override
    public boolean getFile(String path, String destFilePath) {
        // 输入字节流，从远端读取文件
        SCPInputStream is = null;
        // 输出字节流
        FileOutputStream fos = null;
        try {
            // The SCP client is fetched inside the try, so failures in connecting, reading or
            // writing all reach the same handler.
            SCPClient scp = getScpClient();
            if (scp == null) {
                LogPrint.error("get scp client failed");
                return false;
            }
            // 获取远端文件流
            is = scp.get(path);
            // 本地目标文件流
            fos = new FileOutputStream(new File(destFilePath));
            // 从远端流复制到本地流
            IOUtils.copy(is, fos);
        } catch (Exception e) {
            LogPrint.error("Catched IOException:" + e.getStackTrace(), e);
            e.printStackTrace();
            // After any failure the SCP connection is dropped, since it may be broken; the next
            // getScpClient call opens a new one.
            resetScpClient();
            return false;
        } finally {
            // 关闭文件流
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Opens the SCP connection on first use and returns a new SCPClient on it. If connecting or
     * creating the client fails, the connection is closed and cleared and null is returned.
     * Holding scpLock keeps two threads from opening two connections.
     */
    SCPClient getScpClient() {
        synchronized (scpLock) {
            if (scpConn == null) {
                scpConn = getConn();
            }
            if (scpConn == null) {
                return null;
            }
            try {
                return scpConn.createSCPClient();
            } catch (Exception e) {
                scpConn.close();
                scpConn = null;
                return null;
            }
        }
    }

    /**
     * Called after a failed transfer; the next getScpClient call reconnects.
     */
    void resetScpClient() {
        synchronized (scpLock) {
            if (this.scpConn != null) {
                scpConn.close();
                this.scpConn = null;
            }
        }
    }

    /**
     * Applies the same lazy pattern to the session connection. Each call opens a fresh Session
     * that the caller must close, as execCommand does in its finally block.
     */
    Session getSession() {
        synchronized (this.sessionLock) {
            if (this.sessionConn == null) {
                this.sessionConn = getConn();
            }
            if (this.sessionConn == null) {
                return null;
            }
            try {
                return this.sessionConn.openSession();
            } catch (Exception e) {
                LogPrint.error("openSession exception:" + e);
                this.sessionConn.close();
                this.sessionConn = null;
                return null;
            }
        }
    }

    /**
     * 将本地文件上传到远端机器的地址
     * @param srcPath 本地文件路径
     * @param destDir 远端文件路径
     * @param destFileName 目标文件名
     */
    @Override
    public boolean putFile(String srcPath, String destDir, String destFileName) {
        // 本地文件输入字节流
        FileInputStream fis = null;
        // 远端文件输出字节流
        SCPOutputStream os = null;
        try {
            fis = new FileInputStream(new File(srcPath));
            // The SCP header announces fis.available() as the size, which is the bytes left to
            // read in the freshly opened file; the remote file is created with mode 0777.
            SCPClient scp = getScpClient();
            if (scp == null) {
                LogPrint.error("get scp client failed");
                return false;
            }
            // 获取输出字节流
            os = scp.put(destFileName, fis.available(), destDir, "0777");
            // copy returns the number of bytes written to the SCP stream, which is compared below
            // with the local file's length.
            long destLen = IOUtils.copy(fis, os);
            long sourceLen = new File(srcPath).length();
            // 关闭输出流
            if (os != null) {
                try {
                    // The output stream is closed here, before the length check, so the transfer
                    // finishes first; setting it to null keeps the finally block from closing it
                    // twice.
                    os.close();
                    os = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // 关闭本地文件流
            if (fis != null) {
                try {
                    fis.close();
                    fis = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // 判断复制数据量与输入数据量是否相等
            if (destLen == sourceLen) {
                return true;
            }
            LogPrint.error("scp length not matched, srcLen:" + sourceLen + " destLen:" + destLen);
        } catch (Exception e) {
            LogPrint.warn("Catched IOException:" + e.getStackTrace(), e);
            e.printStackTrace();
            // As in getFile, the SCP connection is dropped after an exception.
            resetScpClient();
            return false;
        } finally {
            // 关闭远端文件输出流
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 关闭本地文件读取流
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 将本地文件夹内所有内容复制到远端目标文件夹中
     * @param srcPath 本地文件夹
     * @param destDir 远端目标文件夹
     */
    @Override
    public boolean putDir(String srcPath, String destDir) {
        File dir = new File(srcPath);
        if (!dir.isDirectory()) {
            LogPrint.error("Is not a dir:" + srcPath);
            return false;
        }
        File[] files = dir.listFiles();
        // 将本地文件夹中的所有文件进行复制
        for (File f : files) {
            // Only regular files directly under srcPath are sent, each into destDir under its own
            // name; the first failure stops the loop.
            if (f.isFile() && !putFile(f.getAbsolutePath(), destDir, f.getName())) {
                LogPrint.error("Put file failed:" + f.getAbsolutePath());
                return false;
            }
        }
        return true;
    }

    /**
     * 创建远程文件夹
     * @param destDir 目标文件夹路径
     */
    @Override
    public boolean mkDir(String destDir) {
        // 执行命令行，创建目标文件夹
        int ret = execCommand("/bin/mkdir -p " + shellQuote(destDir));

        // 如果执行命令返回码为0，说明创建成功
        if (ret == 0) {
            // mkdir -p also exits 0 when the directory exists, so here, unlike LocalNode, an
            // existing directory counts as success.
            return true;
        }

        return false;
    }

    /**
     * Runs cmd in a new session and returns its exit status. It returns -1 when no session opens,
     * the wait times out, no status arrives, or an exception is thrown. Callers treat only 0 as
     * success, and any opened session is closed in the finally block.
     */
    public int execCommand(String cmd) {
        Session session = null;
        try {
            // 获取当前会话
            session = getSession();
            if (session == null) {
                LogPrint.warn("get session failed");
                return -1;
            }

            // 执行命令
            session.execCommand(cmd);

            // 等待命令退出，超时则失败
            int cond = session.waitForCondition(ChannelCondition.EXIT_STATUS, DEFAULT_TIMEOUT);
            // waitForCondition returns a bit set; the TIMEOUT bit means five minutes passed
            // without an exit status.
            if ((cond & ChannelCondition.TIMEOUT) != 0) {
                LogPrint.warn("exec command timout, node ip:" + ip + ", command:" + cmd);
                return -1;
            }

            // 判断命令状态
            if (session.getExitStatus() == null) {
                LogPrint.warn("exec command get exit status failed, node ip:" + ip + ", command:" + cmd);
                return -1;
            }

            // getExitStatus returns an Integer, unboxed here after the null check above.
            return session.getExitStatus();
        } catch (Exception e) {
            e.printStackTrace();
            LogPrint.error("exec command catched exception, node ip:" + ip + ", command:" + cmd);
            return -1;
        } finally {
            // 关闭当前会话
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * 查看当前路径下是否有文件
     * @param path 文件路径
     */
    @Override
    public boolean fileExists(String path) {
        // The path counts as present only when stat exits 0; any failure, including -1 from a lost
        // session, reads as absent.
        int ret = execCommand("/usr/bin/stat " + shellQuote(path));
        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * 重命名远端文件
     * @param src 远端源文件路径
     * @param dest 目标文件路径
     */
    @Override
    public boolean renameFile(String src, String dest) {
        // 执行机器命令，修改文件名
        int ret = execCommand("/bin/mv " + shellQuote(src) + " " + shellQuote(dest));
        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * 将src文件移到dest文件下
     * @param src 源文件路径
     * @param dest 目标文件路径
     */
    @Override
    public boolean moveToDir(String src, String dest) {
        // Unlike LocalNode, dest is passed to mv as given, and -f overwrites an existing target
        // without prompting.
        int ret = execCommand("/bin/mv -f " + shellQuote(src) + " " + shellQuote(dest));
        if (ret == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean remove(String dir) {
        // rm -rf removes files and directories alike and exits 0 even when the path is missing.
        int ret = execCommand("/bin/rm -rf " + shellQuote(dir));
        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * Wraps arg in single quotes and turns each embedded quote into '\'' (close, escaped quote,
     * reopen), so the shell reads it as one literal word; for example, a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Opens and authenticates a new connection; on any failure it closes the connection and
     * returns null, so callers only keep authenticated connections.
     */
    private Connection getConn() {
        Connection conn = new Connection(ip, port);
        try {
            conn.connect(null, DEFAULT_CONN_TIMEOUT, DEFAULT_CONN_TIMEOUT);
            boolean authed = false;
            // When a key file is set, the password is passed as the key's passphrase; otherwise
            // plain password authentication is used.
            if (!privateKeyFile.equals("")) {
                authed = conn.authenticateWithPublicKey(userName, new File(privateKeyFile), password);
            } else {
                authed = conn.authenticateWithPassword(userName, password);
            }

            if (authed) {
                return conn;
            }

            // A failed authentication falls through to close the connection below.
            LogPrint.error("Authenticate Failed:" + ip + ",UserName:" + userName + ",PrivateKeyFile:" + privateKeyFile);
        } catch (IOException e) {
            LogPrint.error("Get Connection Catched IOException", e);
            e.printStackTrace();
        }
        conn.close();
        return null;
    }
}
