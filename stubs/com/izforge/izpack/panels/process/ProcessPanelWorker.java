/*
 * Stand-in for the process panel worker of the patched installer build. It starts a process job
 * as that host did and holds the process log file that the jobs write to.
 */
package com.izforge.izpack.panels.process;

import com.izforge.izpack.api.data.InstallData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProcessPanelWorker {

    private static PrintWriter logfile = null;

    public static PrintWriter getLogfile() {
        return logfile;
    }

    /**
     * Opens the process log file in LOGDIR_PATH, when that is set and no log file is open yet,
     * and records it as attribute processPanelLogFile.
     */
    private static void openLogfile(InstallData idata) {
        String logDir = idata.getVariable("LOGDIR_PATH");
        if (logfile != null || logDir == null || logDir.isEmpty()) {
            return;
        }
        File file = new File(logDir, "install_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".log");
        try {
            file.getParentFile().mkdirs();
            logfile = new PrintWriter(new FileWriter(file, true), true);
            idata.setAttribute("processPanelLogFile", file);
        } catch (IOException e) {
            System.err.println("No process log file " + file + ": " + e);
        }
    }

    public static void closeLogfile() {
        if (logfile != null) {
            logfile.close();
            logfile = null;
        }
    }

    /**
     * Creates the job of the named class and calls its run(AbstractUIProcessHandler, InstallData,
     * String[]); its boolean is the result.
     */
    public static boolean run(String className, AbstractUIProcessHandler handler, InstallData idata, String[] args) throws Exception {
        openLogfile(idata);
        Object job = Class.forName(className).getDeclaredConstructor().newInstance();
        Object result = job.getClass().getMethod("run", AbstractUIProcessHandler.class, InstallData.class, String[].class).invoke(job, handler,
                idata, args);
        return Boolean.TRUE.equals(result);
    }
}
