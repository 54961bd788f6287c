/*
 * Walks a protobuf list of relative paths with a cursor. getNextPath returns each entry in turn
 * and null once past the end. reset rewinds to the first entry even when the reader was built with
 * a start position, and close has nothing to release.
 */
package com.aliyun.ossimport.worker.task.localimpl;

import com.aliyun.ossimport.worker.task.PathReader;
import com.google.protobuf.ProtocolStringList;

public class LocalPathReader implements PathReader {

    private int pos = 0;
    private ProtocolStringList pathList;

    public LocalPathReader(ProtocolStringList relativePathList) {
        pathList = relativePathList;
    }

    public LocalPathReader(ProtocolStringList relativePathList, int startPos) {
        pathList = relativePathList;
        pos = startPos;
    }

    @Override
    public String getNextPath() {
        if (pos < pathList.size()) {
            return pathList.get(pos ++);
        }
        return null;
    }

    @Override
    public void reset() {
        pos = 0;
    }

    @Override
    public void close() {

    }
}
