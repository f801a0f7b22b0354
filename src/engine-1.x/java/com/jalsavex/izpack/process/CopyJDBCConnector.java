/*
 * Copies the JDBC driver file named by the connector variable into the installation's lib folder,
 * keeping its file name. Nothing happens when the variable is empty, and an existing target is
 * left untouched. A missing source, a directory, or an unwritable lib folder raises an exception
 * that is turned into the dbConnectionError variable and logged.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;

public class CopyJDBCConnector extends ProcessHelper {

	@Override
	public void run(AbstractUIProcessHandler handler, String[] args)
            throws Exception {
        idata = AutomatedInstallData.getInstance();
        this.handler = handler;
		String libDirName = "lib";

        try {
			String jdbcDriver = idata.getVariable("connector");
			if(jdbcDriver != null && jdbcDriver.length() > 0){
				File libDir = new File(idata.getInstallPath(),libDirName);
				File driverFile = new File(jdbcDriver);
				File targetFile = new File(libDir,driverFile.getName());

			    log("");
			    log(60, "+" + repeat('-', 120));
				// Backslashes are shown as forward slashes in the log.
				log("|   Copy JDBC driver %1$s to ./lib", driverFile.getAbsolutePath().replace('\\','/'));
			    log(60, "+" + repeat('-', 120));

			    if(!targetFile.exists()){
					if(!driverFile.exists()){
						throw new Exception(String.format("%1$s doesn't exist",driverFile.getAbsolutePath()));
					}
					else if(driverFile.isDirectory()){
						throw new Exception(String.format("%1$s is not a file",driverFile.getAbsolutePath()));
					}
					else if(!libDir.canWrite()){
						throw new Exception(String.format("%1$s isn't writable",libDir.getAbsolutePath()));
					}
					SOSFile.copyFile(driverFile,targetFile);
					log("...done");
				}else{
					log("... %1$s already exists.", targetFile.getAbsolutePath());
				}
			}
		}
		catch (Exception ex) {
			// Every failure here is reported with the same "ClassNotFoundException: " prefix
			// followed by the exception message.
			idata.setVariable("dbConnectionError", "ClassNotFoundException: " + ex.getMessage());				
            log("... error occurred:");
			log(ex);
		}
	}

}
