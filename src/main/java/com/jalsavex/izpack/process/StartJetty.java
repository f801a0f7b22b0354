package com.jalsavex.izpack.process;

import com.izforge.izpack.util.OsVersion;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Tells whether the Jetty of the web front end runs.
 */
public class StartJetty {

    public StartJetty() {
    }

    /**
     * On Windows the Procrun service sos_<name> (name "joc" by default) must be RUNNING, elsewhere
     * jetty.pid in the Jetty base must name a live process.
     */
    public boolean serviceIsRunning(String jettyServiceName, Path jettyBase) throws Exception {
        if (OsVersion.IS_WINDOWS) {
            if (jettyServiceName == null || jettyServiceName.isEmpty()) {
                jettyServiceName = "joc";
            }
            SOSCommandResult pr = SOSShell.executeCommand(30L, "sc", "query", "sos_" + jettyServiceName);
            return pr.getExitCode() == 0 && pr.getStdOut().contains("RUNNING");
        }
        Path pidFile = jettyBase.resolve("jetty.pid");
        if (!Files.isReadable(pidFile)) {
            return false;
        }
        String pid = new String(Files.readAllBytes(pidFile)).trim();
        return ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false);
    }
}
