/*
 * Defines the file operations run on a node, implemented for the local disk and for a host reached
 * over SSH, with each result reported as a boolean.
 */
package com.aliyun.ossimport.util;

public interface Node {

    boolean putFile(String srcPath, String destDir, String destFileName);

    boolean putDir(String srcPath, String destDir);

    boolean mkDir(String destDir);

    String getIp();

    boolean getFile(String path, String destFilePath);

    boolean fileExists(String path);

    boolean renameFile(String src, String dest);

    boolean moveToDir(String src, String dest);

	boolean remove(String dir);

}
