/*
 * Copies a file from a Node to the local disk in stages. It confirms the source exists on the
 * node, clears a local temp path, downloads into it, clears the destination, then renames temp to
 * destination. The destination is touched only after the download has landed. pullReTaskFile runs
 * the same steps but treats a missing source as success.
 */
package com.aliyun.ossimport.util;

import com.aliyun.ossimport.common.LogPrint;

import java.io.File;

public class NodeUtil {

	public static boolean pullFile(String srcFilePath, String tmpFilePath,
			String destFilePath, Node node) {
		// fileExists runs on the node, while the temp and destination paths are handled with
		// java.io.File, so they are local paths.
		if (!node.fileExists(srcFilePath)) {
			LogPrint.info("pull file not exist:" + srcFilePath);
			return false;
		}
		
		if(!deleteFileIfExist(tmpFilePath)) {
			LogPrint.warn("pull file failed, delete tmp file path failed:" + tmpFilePath);
			return false;
		}
		
		boolean got = node.getFile(srcFilePath, tmpFilePath);
		File tmpFile = new File(tmpFilePath);
		// Both the getFile result and the file's presence are checked, so a call that reports
		// success without writing the file still fails.
		if(!got || !tmpFile.exists()) {
			LogPrint.warn("pull file failed:tmp file is not downloaded, src path:" + srcFilePath);
			return false;
		}
	
		if(!deleteFileIfExist(destFilePath)) {
			LogPrint.warn("pull file failed, delete dest file path failed:" + destFilePath);
			return false;
		}
		
		File destFile = new File(destFilePath);
		// The result of renameTo is not read; success is judged by whether the destination exists
		// afterwards.
		tmpFile.renameTo(destFile);
		if(!destFile.exists()) {
			LogPrint.warn("pull file failed, rename to dest file failed:" + destFilePath + ",tmp file path:" + tmpFilePath);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true when the path is absent or was deleted, and false only when an existing file
	 * could not be deleted.
	 */
	public static boolean deleteFileIfExist(String path) {
		File file = new File(path);
		if(file.exists() && !file.delete()) {
			LogPrint.error("delete file failed, path:" + file.getAbsolutePath());
			return false;
		}
		return true;
	}
	
	/**
	 * 拉取文件，源文件不存在时直接返回成功
	 * @param srcFilePath 源文件路径
     * @param tmpFilePath 临时文件路径
     * @param destFilePath 目标文件路径
     * @param node 源文件所在节点
	 */
    public static boolean pullReTaskFile(String srcFilePath,
                                         String tmpFilePath,
                                         String destFilePath,
                                         Node node) {
        // A missing source skips every step and falls through to return true, so optional files
        // can be pulled without a failure.
        if (node.fileExists(srcFilePath)) {
            // 删除目标临时文件
            if (!deleteFileIfExist(tmpFilePath)) {
                LogPrint.warn("pull file failed, delete tmp file path failed:" + tmpFilePath);
                return false;
            }

            // 复制文件到临时路径
            boolean got = node.getFile(srcFilePath, tmpFilePath);
            File tmpFile = new File(tmpFilePath);
            // 判断复制是否成功、复制后该路径下是否有该文件
            if (!got || !tmpFile.exists()) {
                LogPrint.warn("pull file failed:tmp file is not downloaded, src path:" + srcFilePath);
                return false;
            }

            // 删除目标文件
            if (!deleteFileIfExist(destFilePath)) {
                LogPrint.warn("pull file failed, delete dest file path failed:" + destFilePath);
                return false;
            }

            // 将临时文件重命名为目标文件
            File destFile = new File(destFilePath);
            tmpFile.renameTo(destFile);

            if (!destFile.exists()) {
                LogPrint.warn("pull file failed, rename to dest file failed:" + destFilePath + ",tmp file path:" + tmpFilePath);
                return false;
            }
        }

        return true;
    }
	
}
