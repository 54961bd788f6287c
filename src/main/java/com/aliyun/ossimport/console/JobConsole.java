/*
 * Command-line console that runs one of six operations, chosen by its first argument: deploy,
 * start, stop, clean, submit and retry. Each operation first reads the system config from the conf
 * directory under the given directory through loadConfig. It then acts on the local machine with
 * shell commands run by exec and, for deploy, start, stop and clean, on each configured worker
 * through RemoteNode. Paths come from a PathHelper rooted at the configured working directory.
 * main prints a success or failure line from the boolean the operation returns.
 */
package com.aliyun.ossimport.console;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.master.job.JobStatUtil;
import com.aliyun.ossimport.util.RemoteNode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class JobConsole {
    public static void main(String[] args) {
        if (args.length < 1) {
            help();
            LogPrint.error("invalid args");
            System.exit(-1);
        }

        // ok stays false for any first argument that matches no branch, including "help", so main
        // then prints the failure line without any usage text.
        boolean ok = false;
        if (args[0].equals("deploy")) { // deploy the software to remote nodes.
            // help() calls System.exit(-1), so each guard like this ends the process before a
            // missing args element is indexed.
            if (args.length < 2) {
                help();
            }

            ok = deploy(args[1]);

        } else if (args[0].equals("start")) { // start the software
            if (args.length < 2) {
                help();
            }

            ok = start(args[1]);

        } else if (args[0].equals("stop")) { // stop the software
            if (args.length < 2) {
                help();
            }

            ok = stop(args[1]);

        } else if (args[0].equals("clean")) { // clean the software's data.
            if (args.length < 2) {
                help();
            }

            // The job name is optional; leaving it null makes clean remove all master and worker
            // job data instead of one job.
            String jobName = null;
            if(args.length >= 3) {
                jobName = args[2];
            }

            ok = clean(args[1], jobName);
        } else if (args[0].equals("submit")) { // submit job.
            if (args.length < 3) {
                help();
            }

            ok = submit(args[1], args[2]);
        } else if (args[0].equals("retry")) { // retry failed tasks of the job.
            if (args.length < 3) {
                help();
            }

            ok = retry(args[1], args[2]);
        }

        if (ok) {
            System.out.println("command execute succceed!");
        } else {
            System.out.println("command execute failed!");
        }
    }

    /**
     * Queues a job by copying its description file into the job queue directory under its own file
     * name. The file is loaded as a JobConfig to read the job name, and an unreadable file fails
     * the command. It refuses while the job's directory still exists, so a job must be cleaned
     * before it is resubmitted. The copy's outcome is not checked, so true means only that the
     * copy was run.
     */
    private static boolean submit(String workDir, String jobDescPath) {
        SysConfig config = loadConfig(workDir);
        if(config == null) {
            return false;
        }
        JobConfig jobConfig = new JobConfig();
        try {
            jobConfig.load(jobDescPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Paths are rooted at the working directory named in the config, which may differ from the
        // workDir argument that only locates conf.
        PathHelper pathHelper = new PathHelper(config.getWorkingDir());

        // if the job is running
        if(new File(pathHelper.getJobDir(jobConfig.getJobName())).exists()){
            LogPrint.info("job is already running, please clean job first:" + jobConfig.getJobName());
            return false;
        }

        // create the job queue directory
        if(! new File(pathHelper.getJobQueuePath()).exists()) {
            new File(pathHelper.getJobQueuePath()).mkdirs();
        }

        String cmd = "cp -rf " + shellQuote(jobDescPath) + " " + shellQuote(pathHelper.getJobQueuePath() + "/" + new File(jobDescPath).getName());
        exec(cmd);
        return true;
    }


    /**
     * Moves master-side data into the local trash directory with mv, then removes the matching
     * worker data on each worker, and finally drops the job's pending description from the queue.
     * A failed remote removal is only logged and the loop goes on; the method returns true once
     * the config loads.
     */
    private static boolean clean(String workDir, String jobName) {
        SysConfig config = loadConfig(workDir);
        if(config == null) {
            return false;
        }
        Vector<String> masterPaths = new Vector<String>();
        Vector<String> workerPaths = new Vector<String>();

        PathHelper pathHelper = new PathHelper(config.getWorkingDir());

        // clean one job, or all jobs when no job name is given
        if(jobName != null) {
            LogPrint.info("clean job, workDir:" + workDir + ", jobName:" + jobName);
            masterPaths.add(pathHelper.getJobDir(jobName));
            workerPaths.add(pathHelper.getWorkerJobDir(jobName));
        } else {
            LogPrint.info("clean all jobs");
            masterPaths.add(pathHelper.getMasterDir());
            workerPaths.add(pathHelper.getWorkerDir());
        }

        //create the trash directory
        if(!new File(pathHelper.getTrashDir()).exists()) {
            new File(pathHelper.getTrashDir()).mkdirs();
        }

        LogPrint.info("clean master dirs");
        for(String path : masterPaths) {
            //mv path trash_path
            String command = "mv " + shellQuote(path) + " " + shellQuote(pathHelper.getTrashPath(new File(path).getName()));
            exec(command);
        }


        // Worker data is removed outright on each node rather than moved to a trash directory.
        for(String ip : config.getWorkers()) {
            LogPrint.info("clean workers jobs, ip:" + ip);
            for(String path : workerPaths) {
                RemoteNode node = new RemoteNode(ip, config.getSshPort(), config.getWorkerUserName(), config.getWorkerPassword(), config.getPrivateKeyFile());

                if (!node.remove(path)) {
                    LogPrint.warn("clean worker jobs failed, ip:" + ip +", path:" + path);
                }
            }
        }

        File dir = new File(pathHelper.getJobQueuePath());
        File[] files = dir.listFiles();
        // listFiles returns null when the queue directory is missing or unreadable, leaving
        // nothing to drop.
        if(files == null) {
            return true;
        }
        for(File f : files){
			if (f.isFile()) {
				JobConfig tc = new JobConfig();
				try {
					tc.load(f.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only description files whose job name equals jobName are deleted; with jobName
				// null, equals is false for every file, so cleaning all jobs leaves the queue as
				// it is.
				if(tc.getJobName().equals(jobName)) {
					f.delete();
				}
			}
        }

        return true;
    }

    /**
     * Sends SIGKILL to every local process whose ps line names the tracker or master jar and also
     * matches workDir, then runs the same kill for the worker jar on each worker. grep -v grep
     * keeps the grep commands themselves out of the list. Kill results are not checked, so it
     * returns true whenever the config loads.
     */
    private static boolean stop(String workDir) {
        SysConfig config = loadConfig(workDir);
        if(config == null) {
            return false;
        }

        String stopTrackerCmd = "kill -9 `ps auxf|grep tracker.jar|grep " + shellQuote(workDir)  + "| grep -v grep | awk '{print $2}'`";
        exec(stopTrackerCmd);
        LogPrint.info("stop tracker,command:" + stopTrackerCmd);

        String stopMasterCmd = "kill -9 `ps auxf|grep master.jar|grep " + shellQuote(workDir) + "| grep -v grep | awk '{print $2}'`";
        exec(stopMasterCmd);
        LogPrint.info("stop master,command:" + stopMasterCmd);

        String stopWorkerCmd = "kill -9 `ps auxf|grep worker.jar|grep " + shellQuote(workDir)  + "| grep -v grep | awk '{print $2}'`";
        for(String ip : config.getWorkers()) {
            LogPrint.info("stop workers,ip:" + ip + ",command:" + stopWorkerCmd);
            RemoteNode node = new RemoteNode(ip, config.getSshPort(), config.getWorkerUserName(), config.getWorkerPassword(), config.getPrivateKeyFile());
            node.execCommand(stopWorkerCmd);
        }
        return true;
    }

    /**
     * Runs the command through /bin/sh and waits for the shell to end (a command it puts in the
     * background goes on), so a stop's kills are done before start launches anything; callers
     * never see its exit status or output; the return value is always null.
     */
    public static Object exec(String cmd) {
        try {
            String[] cmdA = { "/bin/sh", "-c", cmd };
            Runtime.getRuntime().exec(cmdA).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps s in single quotes so the shell reads it as one literal word; each embedded quote
     * becomes '\'' (close, escaped quote, reopen), so it's turns into 'it'\''s'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Adds a slash only when missing, so both /opt/imp and /opt/imp/ give /opt/imp/conf. On a load
     * failure it prints the stack trace and returns null, and every caller turns null into a
     * failed command.
     */
    private static SysConfig loadConfig(String workDir) {
        SysConfig config = new SysConfig();
        String confDir = workDir;
        if(!confDir.endsWith("/")) {
            confDir += "/";
        }
        confDir += "conf";

        try {
            config.load(confDir);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return config;
    }

    /**
     * Stops any running instance for this directory, then launches master and tracker locally and
     * the worker on each worker node. Each runs under nohup in the background, with stdout and
     * stderr appended to its own file under logs. The java binary is the one running this console,
     * and the same path is used in the worker command.
     */
    private static boolean start(String workDir) {
        SysConfig config = loadConfig(workDir);
        if(config == null) {
            return false;
        }

        // stop all first
        stop(workDir);

        String javaBin = System.getProperty("java.home") + "/bin/java";
        // Paths are built by appending bin/, conf/ and logs/ directly, so the configured working
        // directory must end with a slash.
        String dir = config.getWorkingDir();

        //start master
        String cmd = "nohup " + shellQuote(javaBin) + " -jar " + shellQuote(dir + "bin/master.jar") + " -c " + shellQuote(dir + "conf/") + " " +
                "1>>" + shellQuote(dir + "logs/master.log") + " 2>&1 &";
        LogPrint.info("start masters:" + cmd) ;
        exec(cmd);

        //start tracker
        cmd = "nohup " + shellQuote(javaBin) + " -jar " + shellQuote(dir + "bin/tracker.jar") + " -c " + shellQuote(dir + "conf/") + " " +
                "1>>" + shellQuote(dir + "logs/tracker.log") + " 2>&1 &";
        LogPrint.info("start task tracker:" + cmd);
        exec(cmd);

        //start workers
        String startWorkerCmd = "nohup " + shellQuote(javaBin) + " -jar " + shellQuote(dir + "bin/worker.jar") + " -c " + shellQuote(dir + "conf/") + " " +
                "1>>" + shellQuote(dir + "logs/worker.log") + "  2>&1 &";
        for (String ip : config.getWorkers()) {
            LogPrint.info("start worker, ip:" + ip + ", command:" + startWorkerCmd);
            RemoteNode node = new RemoteNode(ip, config.getSshPort(), config.getWorkerUserName(), config.getWorkerPassword(), config.getPrivateKeyFile());
            // A worker whose command returns nonzero is only logged; the remaining workers are
            // still started and the method still returns true.
            if (node.execCommand(startWorkerCmd) != 0) {
                LogPrint.error("start worker failed, ip:" + ip + ", command:" + startWorkerCmd);
            }
        }

        return true;
    }

    /**
     * Hands the job name to JobStatUtil, rooted at the configured working directory, and turns its
     * boolean into the command result, logging an error on failure.
     */
    private static boolean retry(String workDir, String jobName) {
        SysConfig sysConfig = loadConfig(workDir);
        if(sysConfig == null) {
            return false;
        }

        JobStatUtil ju = new JobStatUtil(sysConfig.getWorkingDir());

        if(ju.retryFailedTasks(jobName)) {
            return true;
        } else {
            LogPrint.error("retry Task failed, jobName:" + jobName);
            return false;
        }
    }

    /**
     * Installs the package's conf and bin directories into the configured working directory on
     * each worker, reading the config from the package's own conf. Any mkdir or upload failure
     * returns false at once, so workers earlier in the list stay deployed and later ones are not
     * touched.
     */
    private static boolean deploy(String packageDir) {
        SysConfig config = loadConfig(packageDir);
        if(config == null) {
            return false;
        }

        if(!packageDir.endsWith("/")) {
            packageDir += "/";
        }
        String workingDir = config.getWorkingDir();

        // One timestamp per run, so each worker's backup of an existing working directory gets the
        // same 14-digit suffix.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = df.format(new Date());
        for (String ip : config.getWorkers()) {
            LogPrint.info("deploying node:" + ip);

            RemoteNode node = new RemoteNode(ip, config.getSshPort(), config.getWorkerUserName(), config.getWorkerPassword(), config.getPrivateKeyFile());

            //if working dir exists, move it to a new file named with suffix.
            if (node.fileExists(workingDir)) {
                // Drops the trailing slash before adding the suffix, so /data/imp/ is renamed to
                // /data/imp.<timestamp>/; a failed rename only warns and the deploy goes on.
                String tmp = workingDir.substring(0, workingDir.length() - 1);
                if (!node.renameFile(workingDir, tmp  + "." + now + "/")) {
                    LogPrint.warn("rename file failed,src:" + workingDir + ",dest:" + tmp + "." + now);
                }
            }

            //mk conf directory
            if(!node.mkDir(workingDir + "conf")) {
                LogPrint.error("mk conf dir failed, ip:" + node.getIp() + ", dir:" +  workingDir);
                return false;
            }

            //mk bin dir
            if (!node.mkDir(workingDir + "bin")) {
                LogPrint.error("mk bin dir failed, ip:" + node.getIp() + ", dir:" +  workingDir);
                return false;
            }

            //mk logs dir
            if (!node.mkDir(workingDir + "logs")) {
                LogPrint.error("mk logs dir failed, ip:" + node.getIp() + ", dir:" +  workingDir);
                return false;
            }

            //deploy configuration
            if (!node.putDir(packageDir + "conf", workingDir + "conf")) {
                LogPrint.error("put conf dir failed, ip:" + node.getIp() + ", packageDir:" +  packageDir + ",workingDir:" + workingDir);
                return false;
            }

            //deploy binary
            if (!node.putDir(packageDir + "bin", workingDir + "bin")) {
                LogPrint.error("put bin dir failed, ip:" + node.getIp() + ", packageDir:" +  packageDir + ",workingDir:" + workingDir);
                return false;
            }

        }
        return true;
    }

    /**
     * Prints the command forms, where ${...} marks an argument to fill in.
     */
    private static void help() {
        System.out.println("supported commands:");
        System.out.println("deploy ${package_dir}");
        System.out.println("start ${working_dir}");
        System.out.println("stop ${working_dir}");
        System.out.println("clean ${working_dir} [${job_name}]");
        System.out.println("submit ${working_dir} ${job_desc_path}");
        System.out.println("help");
        System.exit(-1);
    }
}
