/*
 * Builds retry tasks from finished ones: for each subdirectory of inputDir holding a TASK file and
 * a non-empty audit.log, it copies the task config, appends "_2" to the task id, forces job type
 * IMPORT, and replaces the relative paths with those logged as CheckFailed. The result goes to
 * outputDir/<dir>_2/TASK. Any exception prints its trace and exits, so later directories are not
 * processed.
 */
package com.aliyun.ossimport.worker.debugtools;

import com.aliyun.ossimport.common.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class GenTaskByFailedTask {
	/**
	 * Only directories with both files, and an audit.log longer than zero bytes, are picked, so
	 * tasks with nothing logged produce no output.
	 */
	private static class FileFilterImpl implements FileFilter {
		@Override
		public boolean accept(File path) {
			if(path.isDirectory()) {
				File taskFile = new File(path.getAbsolutePath() + "/TASK");
				File auditFile = new File(path.getAbsolutePath() + "/audit.log");
				
				if(taskFile.exists() 
						&& auditFile.exists() && auditFile.length() > 0) {
					return true;					
				}
			}
			return false;
		}
	}

	private static void readFailedList(Protocol.TaskConfig.Builder builder, File file) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line = null;
		try {
			while((line = br.readLine()) != null) {
				if(line.equals("")) {
					continue;
				}
				// Strips the leading timestamp and "CheckFailed " tag, then keeps the text before
				// the last " Detail:": a line "<timestamp> CheckFailed dir/a.txt Detail:x" yields
				// "dir/a.txt". Taking the last occurrence keeps a path that itself contains "
				// Detail:".
				String str = line.replaceFirst("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2} CheckFailed ", "");
				int pos =str.lastIndexOf(" Detail:");
				if(pos == -1) {
					// UnknownError is an Error rather than an Exception, so main's handler does
					// not catch it and the run ends showing the offending line.
					throw new UnknownError("line:" + line);
				}
				builder.addRelativePath(str.substring(0, pos));
			}
		} finally {
			br.close();
		}
	}
	
	public static void main(String []args) {		
		// Both directories must end in "/" because output and file paths are built by plain string
		// concatenation.
		if(args.length != 2 || !args[0].endsWith("/") || !args[1].endsWith("/")) {
			System.out.println("Please specify inputDir/ outputDir/");
			System.exit(-1);
		}
		
		File inputDir = new File(args[0]);
		String outputDir = args[1];
		
		FileFilter filter = new FileFilterImpl();
		File[] dirs = inputDir.listFiles(filter);
		if(dirs == null || dirs.length == 0) {
			System.out.println("no task need to generate");
			return;
		}
		for(File dir: dirs) {
			FileInputStream input = null;
			try {
				input = new FileInputStream(dir.getAbsolutePath() + "/TASK");
				Protocol.TaskConfig sourceConfig = Protocol.TaskConfig.parseFrom(input);
				input.close();
				
				// clearRelativePath drops the original path list before the failed paths are
				// added, so the new task covers only the failed files.
				Protocol.TaskConfig.Builder builder = Protocol.TaskConfig.newBuilder(sourceConfig)
						.setTaskId(sourceConfig.getTaskId()+"_2")
						.setJobType(Protocol.TaskConfig.JobType.IMPORT)
						.clearRelativePath();
						
				readFailedList(builder, new File(dir.getAbsolutePath() + "/audit.log"));				

				File outFile = new File(outputDir + dir.getName() + "_2/TASK");				
				outFile.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(outFile);
				out.write(builder.build().toByteArray());
				out.close();
			} catch(Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}		
	}
}
