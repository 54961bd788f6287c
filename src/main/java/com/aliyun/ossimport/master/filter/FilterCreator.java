/*
 * Builds a job's filter from its configuration as an OR group of filters.
 */
package com.aliyun.ossimport.master.filter;

import com.aliyun.ossimport.config.JobConfig;

import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

public class FilterCreator {
    public static Filter create(JobConfig jobConfig) {
        FilterGroup filterGroup = new FilterGroup();

        // importSince is read as epoch seconds; a value of zero or below adds nothing, leaving an
        // empty group that matches no path.
        if (jobConfig.getImportSince() > 0) {
            filterGroup.add(new TimeFilter(FileTime.from(jobConfig.getImportSince(), TimeUnit.SECONDS)));
        }

        return filterGroup;
    }

}
