/*
 * Panel action that reads the log, pid file, config, work and Java home paths, turning a null into
 * an empty string. Each path is then trimmed against the process working directory by
 * cutWorkingDir before all five are written back. A pid file path equal to the log path is
 * cleared, and the config value read from configFilePath is stored under configPath.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

public class SetLogPidFileAndWorkDirectory implements PanelAction {

    @Override
    public void initialize(PanelActionConfiguration pac) {
    }

    public void executeAction(InstallData idata, AbstractUIHandler ah) {
        String logPath = idata.getVariable("logPath");
        String pidFilePath = idata.getVariable("pidFilePath");
        String configPath = idata.getVariable("configFilePath");
        String workPath = idata.getVariable("workPath");
        String javaHome = idata.getVariable("javaHome");

        if (logPath == null) {
            logPath = "";
        }
        if (configPath == null) {
            configPath = "";
        }
        if (pidFilePath == null) {
            pidFilePath = "";
        }
        if (workPath == null) {
            workPath = "";
        }
        if (javaHome == null) {
            javaHome = "";
        }

        try {
            // toRealPath resolves the current working directory. If it throws, the catch skips all
            // trimming and the pid check, but the null-to-empty values are still written below.
            String workDir = Paths.get("").toRealPath().toString();
            logPath = cutWorkingDir(logPath, workDir);
            configPath = cutWorkingDir(configPath, workDir);
            pidFilePath = cutWorkingDir(pidFilePath, workDir);
            workPath = cutWorkingDir(workPath, workDir);
            javaHome = cutWorkingDir(javaHome, workDir);

            // The comparison ignores case, so "/Logs" and "/logs" count as the same path and the
            // pid file path becomes empty.
            if (logPath.equalsIgnoreCase(pidFilePath)) {
                pidFilePath = "";
            }

        } catch (IOException e) {
        }

        idata.setVariable("pidFilePath", pidFilePath);
        idata.setVariable("configPath", configPath);
        idata.setVariable("logPath", logPath);
        idata.setVariable("workPath", workPath);
        idata.setVariable("javaHome", javaHome);
    }

    /**
     * Trims the working directory from a path that was resolved against it but still begins with a
     * "%" placeholder. Example with workDir "/opt/inst": "/opt/inst" becomes "",
     * "/opt/inst/%LOGS%/x" becomes "%LOGS%/x", and "/opt/inst%X" becomes "%X". All prefix checks
     * ignore case, and any other path is returned unchanged.
     */
    private String cutWorkingDir(String path, String workDir) {
        if (workDir.equalsIgnoreCase(path)) {
            return "";
        }

        // The substring length adds one for the separator, so the result starts at the "%".
        if (path.toLowerCase().startsWith(workDir.toLowerCase() + File.separator + "%")) {
            path = path.substring(workDir.length() + 1);
        }
        if (path.toLowerCase().startsWith(workDir.toLowerCase() + "%")) {
            path = path.substring(workDir.length());
        }

        return path;
    }

}
