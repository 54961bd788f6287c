package com.aliyun.ossimport.master.job;

import java.util.Map;

public interface JobDispatcher {


  // 启动job dispatcher，读取worker ips，以及通过PathHelper获取需要的path, create dirs
  // 除此之外还需要启动一个检查配置更新的线程
  public boolean start();

  // 等待job dispatcher的调度线程结束
  public void join();

  // 停止job dispatcher
  public void stop();

  // 获得当前所有运行中job的任务状态
  public void getJobStatusMap(Map<String, JobStatus> statusMap);

}
