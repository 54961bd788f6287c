/*
 * Picks the scanner for a job from its source type, which is trimmed and lower-cased before
 * matching, so " OSS" and "oss" select the same scanner. Both "baidu" and "bos" map to BosScanner,
 * and only the HTTP scanner is built without the task scheduler.
 */
package com.aliyun.ossimport.master.scanner;

import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;

public class FileScannerCreator {
    public static FileScanner Create(JobConfig config, PathHelper helper, TaskScheduler scheduler)  {
        FileScanner ret = null;
        // An unlisted source type matches no case, so ret stays null and null is returned; a null
        // source type throws NullPointerException at trim().
        switch(config.getSrcType().trim().toLowerCase()) {
            case "oss":
                ret = new OssScanner(config, helper, scheduler);
                break;
            case "s3":
                ret = new S3Scanner(config, helper, scheduler);
                break;
            case "http":
                ret = new HttpScanner(config, helper);
                break;
            case "local":
                ret = new LocalScanner(config, helper, scheduler);
                break;
            case "qiniu":
                ret = new QiNiuScanner(config, helper, scheduler);
                break;
            case "cos":
                ret = new CosScanner(config, helper, scheduler);
                break;
            case "ks3":
                ret = new Ks3Scanner(config, helper, scheduler);
                break;
            case "azure":
                ret = new AzureBlobScanner(config, helper, scheduler);
                break;
            case "baidu":
            case "bos":
                ret = new BosScanner(config, helper, scheduler);
                break;
            case "youpai":
                ret = new YoupaiScanner(config, helper, scheduler);
                break;
        }
        return ret;
    }
}
