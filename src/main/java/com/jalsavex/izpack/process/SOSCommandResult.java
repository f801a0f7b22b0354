/*
 * Holds a command's exit code, standard output and standard error; the full constructor turns null
 * streams into empty strings, so the getters never return null.
 */
package com.jalsavex.izpack.process;

/**
 * Exit code and whole output of a command run by SOSShell.
 */
public class SOSCommandResult {

    private int exitCode = 0;
    private String stdOut = "";
    private String stdErr = "";

    public SOSCommandResult() {
    }

    public SOSCommandResult(int exitCode, String stdOut, String stdErr) {
        this.exitCode = exitCode;
        this.stdOut = stdOut == null ? "" : stdOut;
        this.stdErr = stdErr == null ? "" : stdErr;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getStdOut() {
        return stdOut;
    }

    public String getStdErr() {
        return stdErr;
    }
}
