/*
 * Reads one serialized task config from a fixed path and writes it back out as several child task
 * configs, each with a slice of the parent's relative paths. Each child copies every other field
 * of the parent, gets the parent task id with "_" and its index appended, and is written as TASK
 * inside its own numbered subdirectory.
 */
package com.aliyun.ossimport.worker.debugtools;

import com.aliyun.ossimport.common.Protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SplitTask {    
	public static void main(String[] args) {
		String filename = "c:/test/split/3/TASK";
		String outPath = "c:/test/split/3/";
		String outDirPrefix = "split_task_3_";
		// With 25000 relative paths and this limit, three children are written, holding 10000,
		// 10000 and 5000 paths.
		int maxSize = 10000;
		FileInputStream fin = null;
		try {
            fin = new FileInputStream(filename);
            
            Protocol.TaskConfig config = Protocol.TaskConfig.parseFrom(fin);
            
            int i = 0;
            // each child task takes at most maxSize relative paths
            for (i = 0; i * maxSize < config.getRelativePathCount(); ++ i) {
            	String taskid = config.getTaskId() + "_" + String.valueOf(i);
            	// newBuilder(config) starts from a copy of every parent field, so the inherited
            	// path list must be cleared before this child's slice is added.
            	Protocol.TaskConfig.Builder b = Protocol.TaskConfig.newBuilder(config).setTaskId(taskid).clearRelativePath();
            	// The second bound stops the last, partial slice at the end of the list.
            	for (int j = i * maxSize; j < (i + 1) * maxSize && j < config.getRelativePathCount(); ++ j) {
            		b.addRelativePath(config.getRelativePath(j));
            	}
            	
            	Protocol.TaskConfig c = b.build();
            	File f = new File(outPath + outDirPrefix + i + "/TASK");
            	f.getParentFile().mkdirs();
            	FileOutputStream o = new FileOutputStream(f);
            	o.write(c.toByteArray());
            	o.close();
            }
            
            // After the loop, i equals the number of child files written.
            System.out.println("succ:" + config.getRelativePathCount() + " file:" + i);
	        
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fin = null;
            }
        }
	}
}
