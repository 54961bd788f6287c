/*
 * Contract for paged listers: list appends one batch and reports completion, saveCheckpoint
 * persists the position, close releases the client.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.master.attributes.FileAttributes;

import java.util.ArrayList;

public interface FileLister {
    boolean list(ArrayList<FileAttributes> files);
    void saveCheckpoint();
    void close();
}
