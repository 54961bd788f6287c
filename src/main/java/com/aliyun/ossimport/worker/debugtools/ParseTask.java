/*
 * Turns a binary TaskConfig file into its readable protobuf text form: the first argument is
 * parsed, and the text is written to the second, whose parent folders are created if missing. An
 * output path naming a directory is refused before anything is written.
 */
package com.aliyun.ossimport.worker.debugtools;

import com.aliyun.ossimport.common.Protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Usage: ParseTask taskFilePath configFilePath
 *
 */
public class ParseTask {	
	public static void main(String []args) throws IOException {
		if(args.length != 2) {
			System.out.println("Please specify taskPath outputPath");
			System.exit(-1);
		}
		
		InputStream input = new FileInputStream(new File(args[0]));
		Protocol.TaskConfig config = Protocol.TaskConfig.parseFrom(input);
		File outFile = new File(args[1]);
		if(outFile.isDirectory()) {
			System.out.println("outputPath must be file");
			System.exit(-1);
		}		
		if(outFile.getParentFile() != null) {
			outFile.getParentFile().mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(outFile);
		// getBytes() with no argument encodes with the platform's default charset.
		fos.write(config.toString().getBytes());
		fos.close();
	}
}
