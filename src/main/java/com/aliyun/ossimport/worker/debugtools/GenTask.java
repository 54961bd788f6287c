/*
 * Writes a sample import task to a fixed TASK file: a protobuf TaskConfig of type LOCAL with id
 * "1", one relative path, a local prefix, and source and target OSS settings. It is the same
 * binary form that ParseTask and GenTaskByFailedTask parse.
 */
package com.aliyun.ossimport.worker.debugtools;

import com.aliyun.ossimport.common.Protocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenTask {

	public static void main(String[] args) throws FileNotFoundException, IOException {
		Protocol.TaskConfig config = Protocol.TaskConfig.newBuilder()
				.setJobType(Protocol.TaskConfig.JobType.IMPORT)
				.setTaskId("1")
				.setTaskType(Protocol.TaskConfig.TaskType.LOCAL)
				.setTotalSize(0L)
				.setTargetOssConfig(
						Protocol.CloudConfig.newBuilder()
						.setDomain("oss-cn-hangzhou.aliyuncs.com")
						.setAccessId("need set")
						.setSecretKey("need set")
						.setBucket("hjtest2")
						.setPrefix(""))
				.setLocalConfig(
					Protocol.LocalConfig.newBuilder()
					.setPrefix("c:/test/local/"))
				.setSourceOssConfig(
						Protocol.CloudConfig.newBuilder()
						.setDomain("oss-cn-hangzhou.aliyuncs.com")
						.setAccessId("need set")
						.setSecretKey("need set")
						.setBucket("hjtest3")
						.setPrefix(""))
				.addRelativePath("test.zip")
				.setPbEnd(true)
				.build();
		
		// The output folder must already exist, since FileOutputStream does not create parent
		// directories.
		config.writeTo(new FileOutputStream(new File("C:/test/worker/jobs/test/tasks/testlocal/TASK")));		
	}

}
