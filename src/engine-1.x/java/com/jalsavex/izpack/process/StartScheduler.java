/*
 * Starts or restarts the installed scheduler as an install step, but only logs the error instead
 * when installError or dbConnectionError is non-empty. On systems other than Windows it first logs
 * the ldd output for bin/scheduler. It picks start, restart or, on Windows, start_service from the
 * pid file and a ps check, then runs the start script from bin with that argument under exec's
 * default timeout. Failures are logged, not thrown.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.OsVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class StartScheduler extends ProcessHelper {

    @Override
    public void run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {
        idata = AutomatedInstallData.getInstance();
        this.handler = handler;
        String startCommand = "start";
        String installError = idata.getVariable("installError");
        String dbError = idata.getVariable("dbConnectionError");
        final String scriptExt = OsVersion.IS_WINDOWS ? ".cmd" : ".sh";
        String startScriptBaseName = "jobscheduler";

        // The _agent suffix is added only when installMode is exactly "agent".
        if (idata.getVariable("installMode") != null && idata.getVariable("installMode").equals("agent")) {
            startScriptBaseName += "_agent";
        }

        File schedulerEngine = new File(idata.getInstallPath() + File.separator + "bin" + File.separator + "scheduler");
        File startScript = new File(idata.getInstallPath() + File.separator + "bin" + File.separator + startScriptBaseName + scriptExt);
        File pidFile = new File(idata.getVariable("APPDATA_PATH") + File.separator + "logs" + File.separator + "scheduler.pid");

        ProcessResult pr = new ProcessResult();

        log("");
        log(60, "+" + repeat('-', 120));
        log("|   Start Job Scheduler");
        log(60, "+" + repeat('-', 120));

        // When both variables are set, only installError is logged, and log treats its text as a
        // format string.
        if ((installError != null && installError.length() != 0) || (dbError != null && dbError.length() != 0)) {
            log("... the Job Scheduler won't be (re)started due to a previous installation error:");
            if (installError != null && installError.length() > 0) {
                log(installError);
            } else if (dbError != null && dbError.length() > 0) {
                log(dbError);
            }
        } else {
            try {
                if (!OsVersion.IS_WINDOWS) {
                    pr = exec("ldd", schedulerEngine.getAbsolutePath());
                    if (pr.stderr.length() > 0) {
                        log(pr.stderr);
                    } else {
                        log(pr.stdout);
                    }
                }
            } catch (final Exception e) {
                log("... error occurred while calling 'ldd':");
                log(e);
            }

            // An existing pid file means restart; elsewhere than Windows, ps -p exits nonzero when
            // no such process exists, which falls back to start. If reading the file or running ps
            // throws, the command stays restart.
            if (pidFile.exists()) {
                startCommand = "restart";
                try {
                    BufferedReader in = new BufferedReader(new FileReader(pidFile));
                    String pid = in.readLine();
                    in.close();
                    if (pid != null && !OsVersion.IS_WINDOWS) {
                        pr = exec("ps", "-p", pid.trim());
                        if (pr.exitValue > 0) {
                            startCommand = "start";
                        }
                    }
                } catch (final Exception e) {

                }
            }

            if (startCommand.equals("start") && OsVersion.IS_WINDOWS) {
                startCommand = "start_service";
            }

            // The result of setExecutable is not used; canExecute below decides, and a missing or
            // still non-executable script is logged as an error.
            if (startScript.exists() && !startScript.canExecute()) {
                startScript.setExecutable(true);
            }

            try {
                if (startScript.canExecute()) {
                    pr = exec(startScript.getAbsolutePath(), startCommand);
                    // When stderr has any text, stdout is not logged.
                    if (pr.stderr.length() > 0) {
                        log(pr.stderr);
                    } else {
                        log(pr.stdout);
                    }
                } else {
                    throw new Exception(String.format("... the startscript %1$s is not executable", startScript.getAbsolutePath()));
                }
            } catch (final Exception e) {
                log("... error occurred:");
                log(e);
            }
        }
    }

}
