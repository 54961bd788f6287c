/*
 * Drives task dispatch from a directory tree under the working dir. A single loop thread finds
 * running job directories (those with no done file), lists each job's pending task directories and
 * hands each task to a worker node picked round-robin, submitting a DispatchTask to a fixed pool.
 * Status polls through getJobStatusMap first count tasks already moved to the succeeded or failed
 * dirs, then walk each node's dispatched dir: tasks with a done file are moved, and PullTasks are
 * queued on a second pool for the rest. Two key sets, guarded by this object's lock, keep a task
 * from being dispatched or pulled twice at once; complete and onPullDone release them, since each
 * task gets this as its callback. A background thread reloads system and worker config about once
 * a minute, resizing both pools and rebuilding the worker list under the workers lock; start must
 * run first, as it creates the nodes and pools the other calls use.
 */
package com.aliyun.ossimport.master.job;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.util.LocalNode;
import com.aliyun.ossimport.util.Node;
import com.aliyun.ossimport.util.RemoteNode;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileBasedJobDispatcher implements Runnable, JobDispatcher, DispatchCallback, PullTaskCallback {


    /**
     * Only stores the config and the path helper; nodes, pools and threads are created later in
     * start.
     */
    public FileBasedJobDispatcher(SysConfig config) {
        sysConfig = config;
        pathHelper = new PathHelper(config.getWorkingDir());
        currentNodeIndex = 0;
        stopped = false;
    }

    @Override
    public boolean start() {
        LogPrint.info("JobDispatcher:Init");

        // An empty worker list ends start with false before any pool or thread exists.
        Vector<String> workerIps = sysConfig.getWorkers();
        if(workerIps.isEmpty()){
            LogPrint.error("WorkerIps is empty");
            return false;
        }

        // In local mode each IP still gets its own LocalNode; the IP is the key in workersByIp,
        // which status polls look up by the node dir names under each job's dispatched dir.
        for (String ip : workerIps) {
            Node node = null;
            if(sysConfig.isLocalMode()){
                node = new LocalNode();
            }
            else{
                node = new RemoteNode(ip, sysConfig.getSshPort(), sysConfig.getWorkerUserName(), sysConfig.getWorkerPassword(), sysConfig.getPrivateKeyFile());
            }

            workers.add(node);
            workersByIp.put(ip, node);
        }

        // Runs after the worker list is filled, because createDirs creates the worker jobs dir on
        // each node.
        createDirs();
        // newFixedThreadPool returns a ThreadPoolExecutor, and keeping that type lets the reload
        // thread resize the pool later.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(sysConfig.getDispatcherThreadNum(),
            new ThreadFactoryBuilder().setNameFormat("DispatchWorker").build());

        pullExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(sysConfig.getDispatcherThreadNum(),
            new ThreadFactoryBuilder().setNameFormat("PullWorker").build());

        // Started only after both pools exist, since its reload step resizes them.
        Thread updateConfigTask = new UpdateConfigTask();
        updateConfigTask.start();

        // The dispatch loop in run gets its own single thread, and join and stop wait on this
        // executor.
        threadExecutor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("JobDispatcher").build());
        threadExecutor.execute(this);
        return true;
    }

    @Override
    public void join() {
        try {
            // wait 28800 hour
            threadExecutor.awaitTermination(28800, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LogPrint.info("Job Dispatcher Finished");
    }

    @Override
    public void stop() {
        LogPrint.info("Stop job dispatcher");
        // The flag is volatile so the loop in run() and the config reload loop see it on their
        // next pass; shutdown() alone would not end the running loop.
        stopped = true;
        threadExecutor.shutdown();
        executor.shutdown();
        pullExecutor.shutdown();
        try {
            // Waits for the current loop pass to end; tasks already queued on the two pools still
            // run after shutdown.
            threadExecutor.awaitTermination(1, TimeUnit.HOURS);
        } catch (InterruptedException e) {
           e.printStackTrace();
        }

        LogPrint.info("Job dispatcher is stopped");
    }

    @Override
    public void run() {
        LogPrint.info("JobDispatcher:Run");
        
        // Each pass rescans the file system, so the directories are the record of which jobs and
        // tasks exist; the in-memory key sets only block duplicates while work is in flight.
        while (!stopped) {
            try {
                Vector<String> runningJobs = null;
                runningJobs = scanRunningJobs();               
                // With no running job the thread sleeps 10 seconds before the next scan.
                if(runningJobs == null || runningJobs.isEmpty()){
                    doIdle();
                    continue;
                }

                boolean hasPendingTasks = false;
                for(String job: runningJobs){
                    Vector<String> pendingTasks = scanPendingTasks(job);
                    if(pendingTasks == null || pendingTasks.isEmpty()){
                       continue;
                    }

                    if(!hasPendingTasks){
                        hasPendingTasks = true;
                    }

                    // Tasks of every running job are dispatched in the same pass, one job after
                    // another.
                    dispatchPendingTasks(job, pendingTasks);
                }

                // 没有待调度的任务，直接挂起10秒钟
                if(!hasPendingTasks){
                    doIdle();
                }

            } catch (Exception e) {
                LogPrint.error("JobDispatcher Exception", e);
                e.printStackTrace();
                System.exit(1);
            }
        }
    }

    /**
     * Fills statusMap with one JobStatus per running job. A job is marked finished when its config
     * file has left the job queue, no pending task remains and every dispatched task is counted as
     * succeeded or failed; for example 10 dispatched with 8 succeeded and 2 failed passes, while
     * 10 with 8 and 1 does not.
     */
    @Override
    public void getJobStatusMap(Map<String, JobStatus> statusMap){
        Vector<String> runningJobs = null;
        runningJobs = scanRunningJobs();

        // check every running jobs
        for(String jobName: runningJobs){
            // 1. get job scan status
            boolean scanFinished = scanFinished(jobName);

            // 2. check if it has pending tasks to dispatch
            File dispatchedDir = new File(pathHelper.getDispatchedDir(jobName));
            JobStatus js = new JobStatus();

            // get pending tasks
            Vector<String> pendingTasks = scanPendingTasks(jobName);
            js.pendingTasks = pendingTasks.size();
            js.scanFinished = scanFinished;

            // there are no tasks dispatched, just return 
            if(!dispatchedDir.exists()){
                if(js.scanFinished && js.pendingTasks == 0 && js.dispatchedTaskCnt == js.succeedTaskCnt + js.failedTaskCnt){
                    tryFinishJob(jobName);
                    js.jobFinished = true;
                }
                statusMap.put(jobName, js);
                continue;
            }  


            // 3. check failed&&succeedTasks dir exits or not， if not, create new one
            File dir = new File(pathHelper.getFailedTasksDir(jobName));
            // Both result dirs are made before the counts and before any finished task dir is
            // renamed into them.
            if(!dir.exists()){
                dir.mkdirs();
            }
            dir = new File(pathHelper.getSucceedTasksDir(jobName));
            if(!dir.exists()){
                dir.mkdirs();
            }

            // Tasks already moved out of node dirs are counted first, each adding to the
            // dispatched total too, so the node walk below only adds tasks still under a node dir.
            collectFailedTaskCount(jobName, js);
            collectSucceedTasksCount(jobName, js);

            Vector<File> dispatchedNodeDirs = listFilesInDir(dispatchedDir.getAbsolutePath());
            // there are no tasks dispatched, just return
            if(dispatchedNodeDirs == null || dispatchedNodeDirs.isEmpty()){
                 if(js.scanFinished && js.pendingTasks == 0 && js.dispatchedTaskCnt == js.succeedTaskCnt + js.failedTaskCnt){
                    tryFinishJob(jobName);
                    js.jobFinished = true;
                }
                statusMap.put(jobName, js);
                continue;
            }

            // check every 'node'
            for(File f: dispatchedNodeDirs){
                pullTasksResultFromNode(jobName, f.getName(), js);
            }
            
            if(js.scanFinished && js.pendingTasks == 0 && js.dispatchedTaskCnt == js.succeedTaskCnt + js.failedTaskCnt){
                tryFinishJob(jobName);
                js.jobFinished = true;
            }

            statusMap.put(jobName, js);
        } 
    }

    private void tryFinishJob(String jobName){
    }

    /**
     * Returns false while any regular file in the job queue loads as a config with this job name;
     * files that fail to load are skipped. Once JobController's Callback deletes the job file this
     * returns true, while an incremental job's file is written back and so stays.
     */
    private boolean scanFinished(String jobName){
        String path = pathHelper.getJobQueuePath();
        Vector<File> jobDescs = listFilesInDir(path);
        for (File file : jobDescs){
            if(file.isDirectory()){
                continue;
            }

            JobConfig config = new JobConfig();
            try {
                config.load(file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }

            if(config.getJobName().equals(jobName)){
                return false;
            }
        }

        return true;     
    }

    /**
     * Each subdirectory counts once as succeeded and once as dispatched; plain files are ignored.
     */
    private void collectSucceedTasksCount(String jobName, JobStatus js){
        String tasksDir = pathHelper.getSucceedTasksDir(jobName);
        Vector<File> taskDirs = listFilesInDir(tasksDir);
        for(File f: taskDirs){
            if(f.isDirectory()){
                js.dispatchedTaskCnt++;
                js.succeedTaskCnt++;
            }
        }
    }

    /**
     * Same counting as for succeeded tasks, applied to the failed dir.
     */
    private void collectFailedTaskCount(String jobName, JobStatus js){
        String tasksDir = pathHelper.getFailedTasksDir(jobName);
        Vector<File> taskDirs = listFilesInDir(tasksDir);
        for(File f: taskDirs){
            if(f.isDirectory()){
                js.dispatchedTaskCnt++;
                js.failedTaskCnt++;
            }
        }
    }

    /**
     * If the IP no longer maps to a worker, for instance after a reload dropped it, the whole node
     * dir is skipped and its tasks are not counted in this poll.
     */
    private void pullTasksResultFromNode(String jobName, String ip, JobStatus js){
        Node node = workersByIp.get(ip);
        if(node == null){
             LogPrint.warn("Cannot found node : " + ip);
             return;
        }

        String nodeDir = pathHelper.getDispatchedTasksDir(jobName, ip);
        Vector<File> tasksDir = listFilesInDir(nodeDir);
        if(tasksDir == null || tasksDir.isEmpty()){
            return;
        }

        // check task one by one
        for(File f: tasksDir){
            String taskId = f.getName();
            js.dispatchedTaskCnt++;
            File taskDoneFile = new File(pathHelper.getTaskDoneFilePath(nodeDir, taskId));
            // task.done已经存在，看taskstatus文件确定是否成功
            if(taskDoneFile.exists()){
                collectTaskStatus(jobName, taskId, ip, js);               
            }
            else{
                // 没有就启用另外一个线程，拉取.done文件和taskstatus文件
                tryPullTask(jobName, taskId, node);
            }
        }
    }

    /**
     * Builds a PullTask but submits it only when no pull for the same job and task is in flight;
     * if submission throws, the key is released at once so a later poll can try again.
     */
    private void tryPullTask(String jobName, String taskId, Node node){
        PullTask task = new PullTask();
        task.cb = this;
        task.jobName = jobName;
        task.taskId = taskId;
        task.pathHelper = pathHelper;
        task.node = node;

        if(tryPullTask(jobName, taskId)){
            try{
                pullExecutor.submit(task);
            }
            catch(Exception e){
                LogPrint.error("submit pull task exception");
                e.printStackTrace();
                onPullDone(jobName, taskId, false);
            }
        }
    }

    /**
     * Only the value Completed or an empty status file counts as success; anything else, including
     * Unknown when the file cannot be read, counts as failure. The task dir is then renamed into
     * the matching result dir, so later polls count it through the collect methods instead.
     */
    private void collectTaskStatus(String jobName, String taskId, String ip, JobStatus js){
        // 读取taskstatus文件内容
        String nodeDir = pathHelper.getDispatchedTasksDir(jobName, ip);
        String taskStatusPath = pathHelper.getTaskStatusPath(nodeDir, taskId);
        String status = readTaskStatus(taskStatusPath);
        String targetPath = null;

        String srcPath = pathHelper.getTaskDir(pathHelper.getDispatchedTasksDir(jobName, ip), taskId);
        // An empty status file gives null and so takes the success branch; a value such as Failed
        // takes this one.
        if(status != null && !status.equals(new String("Completed"))){
           LogPrint.warn("task is failed, status:" + status.toString());
           js.failedTaskCnt++;
           targetPath = pathHelper.getFailedTasksPath(jobName, taskId, ip);
        }
        else{
            js.succeedTaskCnt++;
            targetPath = pathHelper.getSucceedTasksPath(jobName, taskId, ip);
        }

        // mv dir to the succeed or failed tasks dir
        if(!(new File(srcPath).renameTo(new File(targetPath)))){
            LogPrint.error("rename path failed! src:" + srcPath + ", destPath:" + targetPath);
        }
    }

    /**
     * Returns the first line decoded as UTF-8, null for an empty file, or Unknown if opening or
     * reading throws.
     */
    private String readTaskStatus(String taskStatusPath){
        String status = "Unknown";
        InputStream inputStream = null;
        BufferedReader bf = null;
        try{
            inputStream = new FileInputStream(taskStatusPath);
            bf = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            status = bf.readLine();
            bf.close();
        }catch(IOException e){
            e.printStackTrace();
        }finally {
            if(bf != null){
                try {
                    bf.close();
                } catch (IOException e) {
                   e.printStackTrace();
                }
            }
        }

        return status;
    }

    /**
     * A node is taken for every pending task before the duplicate check, so tasks already in
     * flight still advance the round-robin index: with tasks A and B where A is in flight, A uses
     * node 0 and B goes to node 1.
     */
    private void dispatchPendingTasks(String jobName,  Vector<String> pendingTasks){
        for(String task: pendingTasks){
            Node node = pickNextNode();
            // With no workers left after a reload the tasks stay pending until the list fills again.
            if(node == null){
                doIdle();
                return;
            }
            DispatchTask dispatchTask = new DispatchTask();
            dispatchTask.cb = this;
            dispatchTask.jobName = jobName;
            dispatchTask.taskId = task;
            dispatchTask.pathHelper = pathHelper;
            dispatchTask.node = node;

            // The key is held from here until complete is called back, or released right away if
            // the pool rejects the task.
            if(tryDispatchTask(jobName, task)){
                try{
                    executor.submit(dispatchTask);
                }
                catch(Exception e){
                    LogPrint.error("submit dispatch task exception");
                    e.printStackTrace();
                    taskDispatched(jobName, task);
                }            
            }
        }
    }

    /**
     * Claims the key job:task, for example job1:task3, in dispatchingTasks and returns false if it
     * is already held. The null checks only print, so a null name still forms a key such as
     * null:task3.
     */
    private boolean tryDispatchTask(String jobName, String taskName){
        synchronized(this){
            if(jobName == null){
                System.out.println("jobName is null");
            }

            if(taskName == null){
                System.out.println("taskName is null");
            }
            String key = jobName + ":" + taskName;
            if(dispatchingTasks.contains(key)){
                return false;
            }

            dispatchingTasks.add(key);
            return true;
        }
    }


    /**
     * Releasing the key lets a later pass dispatch the task again if its pending dir is still
     * there.
     */
    private void taskDispatched(String jobName, String taskName){
        synchronized(this){
            String key = jobName + ":" + taskName;
            dispatchingTasks.remove(key);
        }
    }

    /**
     * Same claim as tryDispatchTask but on the separate pullingTasks set, so dispatch and pull
     * keys never block each other.
     */
    private boolean tryPullTask(String jobName, String taskName){
        synchronized(this){
            if(jobName == null){
                System.out.println("pull task jobName is null");
            }

            if(taskName == null){
                System.out.println("pull task taskName is null");
            }

            String key = jobName + ":" + taskName;
            if(pullingTasks.contains(key)){
                return false;
            }

            pullingTasks.add(key);
            return true;
        }
    }

    /**
     * Reached as the PullTask callback and from the submit failure path; succeed is not read, only
     * the key is released.
     */
    @Override
    public void onPullDone(String jobName, String taskName, boolean succeed){
        synchronized(this){
            String key = jobName + ":" + taskName;
            pullingTasks.remove(key);
        }
    }

    // round-robin over the worker nodes
    private Node pickNextNode(){
        // Locks on workers, the lock the reload thread holds while rebuilding the list, so a pick
        // never sees it half filled. With 3 workers the picks go 0, 1, 2, then the index 3 is
        // reset to 0.
        synchronized(workers){
            // The reset also covers the list shrinking after a reload. An empty worker list gives
            // null.
            if(workers.isEmpty()){
                return null;
            }
            if(currentNodeIndex >= workers.size()){
                currentNodeIndex = 0;
            }

            // index increase
            return workers.get(currentNodeIndex++);
        }
    }
    
    /**
     * Runs until stopped is set, checking both config files on each pass and keeping both pools at
     * the configured dispatcher thread count.
     */
    class UpdateConfigTask extends Thread{

        @Override
        public void run(){
            while(!stopped){
                try{
                    // 1. 检查全局系统配置文件是否需要更新
                    if(sysConfig.tryReloadTrackerSysConfig()){
                       // Both core and maximum are set to the same value so each pool stays
                       // fixed-size after a resize; the maximum is raised first, as the core size
                       // may never exceed it.
                       executor.setMaximumPoolSize(Math.max(executor.getMaximumPoolSize(), sysConfig.getDispatcherThreadNum()));
                       // Worked case: max 4 and a new count of 8 gives max 8, core 8, max 8; a new
                       // count of 2 gives max 4, core 2, max 2.
                       executor.setCorePoolSize(sysConfig.getDispatcherThreadNum());
                       executor.setMaximumPoolSize(sysConfig.getDispatcherThreadNum());
                       pullExecutor.setMaximumPoolSize(Math.max(pullExecutor.getMaximumPoolSize(), sysConfig.getDispatcherThreadNum()));
                       pullExecutor.setCorePoolSize(sysConfig.getDispatcherThreadNum());
                       pullExecutor.setMaximumPoolSize(sysConfig.getDispatcherThreadNum());
                    }

                    // 2. 检查worker配置文件是否需要更新
                    if(sysConfig.tryReloadWorkersConfig()){
                        // Both collections are cleared and rebuilt under one lock, but workersByIp
                        // is read without it, so a status poll during a rebuild may find it empty
                        // or partly filled.
                        synchronized(workers){
                            // 重新加载workerips
                            Vector<String> workerIps = sysConfig.getWorkers();
                            workers.clear();
                            workersByIp.clear();

                            if(workerIps.isEmpty()){
                                LogPrint.error("WorkerIps is empty");
                            }

                            for (String ip : workerIps) {
                                Node node = null;
                                if(sysConfig.isLocalMode()){
                                    node = new LocalNode();
                                }
                                else{
                                    node = new RemoteNode(ip, sysConfig.getSshPort(), sysConfig.getWorkerUserName(), sysConfig.getWorkerPassword(), sysConfig.getPrivateKeyFile());
                                }

                                workers.add(node);
                                workersByIp.put(ip, node);
                            }
                            // Creates the worker jobs dir on every node of the new list, including
                            // nodes that already had it.
                            createDirs();
                        }

                    }

                    // 每60秒检查一次是否需要更新配置
                    Thread.sleep(60000);
                }
                catch(IOException ioe){
                    LogPrint.error("UpdateWorkerConfigTask running failed:" + ioe);
                }catch(InterruptedException ie) {
                    LogPrint.error("UpdateWorkerConfigTask running failed:" + ie);
                }
            }
        }
    }

    /**
     * An interrupt only ends the sleep early, since the loops check stopped and not the interrupt
     * flag.
     */
    private void doIdle(){
        try {
            Thread.sleep(SLEEP_MILLI_SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each subdirectory of the job's pending dir is one task, named by the dir name; a missing dir
     * gives an empty list.
     */
    private Vector<String> scanPendingTasks(String jobName){
        String tasksDir = pathHelper.getPendingTasksDir(jobName);
        Vector<File> taskDirs = listFilesInDir(tasksDir);
        Vector<String> tasks = new Vector<String>();
        for(File tmp: taskDirs){
            if(tmp.isDirectory()){
                tasks.add(tmp.getName());
            }
        }
        return tasks;
    }

    /**
     * A job is running if it has a dir under the jobs dir and no done file; the skip is logged on
     * every pass for each done job.
     */
    private Vector<String> scanRunningJobs(){
        String jobsDir = pathHelper.getJobsDir();
        Vector<File> jobDirs = listFilesInDir(jobsDir);
        Vector<String> runningJobs = new Vector<String>();
        for(File tmp: jobDirs){
            if(tmp.isDirectory()){
                String jobDoneFilePath = pathHelper.getJobDoneFilePath(tmp.getName());
                if(new File(jobDoneFilePath).exists()){
                    LogPrint.info("Skip done job:" + tmp.getName());
                }
                else{
                    runningJobs.add(tmp.getName());
                } 
            }
        }
        return runningJobs;
    }

    /**
     * Never returns null: a missing path, a path that is a plain file (logged) or a failed listing
     * all give an empty list, so callers iterate without checks.
     */
    private  Vector<File> listFilesInDir(String dir) {
        Vector<File> files = new Vector<File>();

        File directory = new File(dir);
        if(directory.exists()){
            if (directory.isDirectory()) {

                File[] tmpFiles = directory.listFiles();
                if(tmpFiles == null){
                    // May be caused by file permission problem
                    return files;
                }

                for (File tmpFile: tmpFiles) {
                    files.add(tmpFile);
                }
            } else {
                LogPrint.error("List files is not a directory : " + dir);
            }
        }

        return files;
    }

    /**
     * Creates the local jobs dir and, through each node, the worker jobs dir; called at start and
     * after each worker reload.
     */
    private void createDirs(){
        new File(pathHelper.getJobsDir()).mkdirs();
        for(Node node: workers){
            node.mkDir(pathHelper.getWorkerJobsDir());
        }
    }

    /**
     * Callback from each DispatchTask; ok is not read, so a failed dispatch also frees its key and
     * the task can be picked up again while its pending dir remains.
     */
    @Override
    public void complete(String jobName, String taskId, boolean ok){
        taskDispatched(jobName, taskId);
    }

    private ThreadPoolExecutor executor;
    private ThreadPoolExecutor pullExecutor;
    /**
     * Idle wait of 10 seconds used by doIdle.
     */
    private static int SLEEP_MILLI_SECONDS = 10 * 1000;
    private SysConfig sysConfig;
    private  Vector<Node>  workers = new Vector<Node>();

    // 用以快速定位某个node
    private Map<String, Node> workersByIp = new ConcurrentHashMap<String, Node>();
    /**
     * Keys job:task of tasks submitted for dispatch and not yet completed; changed and read only
     * inside synchronized(this).
     */
    private Set<String>  dispatchingTasks = new HashSet<String>();
    /**
     * Keys of pulls in flight, under the same lock, released by onPullDone.
     */
    private Set<String> pullingTasks = new HashSet<String>();
    /**
     * Next position in workers for round-robin, guarded by the workers lock.
     */
    private int  currentNodeIndex;
    private PathHelper pathHelper;
    private volatile boolean stopped;
    private ExecutorService threadExecutor;
}
