/*
 * Implements Node on the local file system. Copies use stream copies, moves and renames use
 * File.renameTo, and removal uses File.delete or commons-io directory deletion. Destination paths
 * are joined by plain string concatenation, so directory arguments must already end with a
 * separator.
 */
package com.aliyun.ossimport.util;

import com.aliyun.ossimport.common.LogPrint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LocalNode implements Node {
	
	@Override
	public boolean putFile(String srcPath, String destDir, String destFileName) {
		FileInputStream fis = null;
		FileOutputStream os = null;
		try {
			// An existing destination is deleted first; if that delete fails, no copy is attempted
			// and false is returned.
			if (new File(destDir + destFileName).exists()
					&& !new File(destDir + destFileName).delete()) {
				LogPrint.error("delete exist file failed:" + destDir + destFileName);
				return false;
			}

			fis = new FileInputStream(new File(srcPath));
			os = new FileOutputStream(new File(destDir + destFileName));
			IOUtils.copy(fis, os);
		} catch (IOException e) {
			LogPrint.warn("Catched IOException:" + e.getStackTrace(), e);
			e.printStackTrace();
			return false;
		} finally{
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	@Override
	public boolean putDir(String srcPath, String destDir) {
		File dir = new File(srcPath);
		if (!dir.isDirectory()) {
			LogPrint.error("Is not a dir:" + srcPath);
			return false;
		}
		File[] files = dir.listFiles();
		// Only regular files directly inside srcPath are copied, each under its own name.
		// Subdirectories are skipped, and the loop stops at the first failed copy.
		for(File f : files) {
			if(f.isFile() && !putFile(f.getAbsolutePath(), destDir, f.getName())) {
				LogPrint.error("Put file failed:" + f.getAbsolutePath());
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean mkDir(String destDir) {
		File dir = new File(destDir);
		// File.mkdirs returns false when the directory already exists, so callers get false for a
		// directory that is already present.
		return dir.mkdirs();
	}

	@Override
	public String getIp() {
		// Local operations need no host, so a fixed name is reported.
		return "localhost";
	}

	@Override
	public boolean getFile(String path, String destFilePath) {
		FileInputStream is = null;
		FileOutputStream fos = null;
		try {
			is = new FileInputStream(new File(path));
			// Unlike putFile, an existing destination is not deleted first; FileOutputStream
			// truncates it instead.
			fos = new FileOutputStream(new File(destFilePath));
			IOUtils.copy(is, fos);
		} catch (IOException e) {
			LogPrint.error("Catched IOException:" + e.getStackTrace(), e);
			e.printStackTrace();
			return false;
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	@Override
	public boolean fileExists(String path) {
		File file = new File(path);
		return file.exists();
	}

	@Override
	public boolean renameFile(String src, String dest) {
		File file = new File(src);
		return file.renameTo(new File(dest));
	}

	@Override
	public boolean moveToDir(String src, String dest) {
		File srcFile = new File(src);
		// dest is a directory prefix; for example, src "/a/x.txt" and dest "/b/" give "/b/x.txt".
		File destFile = new File(dest + srcFile.getName());
		return srcFile.renameTo(destFile);
	}
	
	@Override
	public boolean remove(String dir) {
		try {
			File file = new File(dir);
			// Any path that is not a regular file goes through deleteDirectory; an IOException
			// from it yields false.
			if (file.isFile()) {
				return file.delete();
			} else {
				FileUtils.deleteDirectory(new File(dir));
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

}
