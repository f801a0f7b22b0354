/*
 * Copies the summary file install.log from LOGDIR_PATH into the installer log under a banner, then
 * deletes it. It needs an open process panel log file. Otherwise it logs an exception, and it
 * always returns true.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.panels.process.ProcessPanelWorker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LogInstallData extends ProcessConfigFileHelper {

	@Override public String getConfigFilename() {
		return "install.log";
	}

	@Override protected String getConfigDir() {
		return idata.getVariable("LOGDIR_PATH");
	}

	@Override public String getConfigSubDir() {
		return "";
	}

	/**
	 * Overrides the parent's run completely, so the two empty process methods are never called
	 * from here. The -f and -d options replace the file name and the whole directory.
	 */
	@Override public boolean run(String[] args) throws Exception {
		createInstallResult();
		String configFilename = null;
		String configDirname = null;
		int argsLength = args.length;
		
		for (int i = 0; i < argsLength; i++) {
			if (args[i].equals("-f") && i+1 < argsLength)
				configFilename = args[i+1];

			if (args[i].equals("-d") && i+1 < argsLength)
				configDirname = args[i+1];
		}

		if (configFilename == null) {
			configFilename = getConfigFilename();
		}

		if (configDirname == null) {
			configDirname = getConfigDir();
		}

		try {
			Path configDir = Paths.get(configDirname);
			Path configFile = configDir.resolve(configFilename);
			
			// Without a log file the summary would be lost, so the file is left in place and the
			// path from the processPanelLogFile attribute is reported if it is set.
			if (ProcessPanelWorker.getLogfile() == null) {
				File processPanelLogFile = (File)idata.getAttribute("processPanelLogFile");
				if (processPanelLogFile != null) {
					throw new Exception("No log file access: " + processPanelLogFile.getAbsolutePath());
				} else {
					throw new Exception("No log file access");
				}
			}
			
			logOnlyToLogFile("+" + repeat('-', 120));
			logOnlyToLogFile("|   Summary of install data");
			logOnlyToLogFile("+" + repeat('-', 120));
			
			Files.readAllLines(configFile).forEach(line -> logOnlyToLogFile(line));
			// Deleted only after every line was logged; a read failure keeps the file.
			Files.deleteIfExists(configFile);
		} catch (Exception e) {
			log(e);
		}
		
		return true;
	}

	@Override public void process(File configFile, File configTmpFile) throws Exception {
	}

	@Override protected void process(File configTmpFile) throws Exception {
	}
}
