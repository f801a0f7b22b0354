/*
 * Normalizes the install path and the data path, then lays out folders for the controller, agent
 * or JOC mode chosen by installMode and removes folders and jars left by a previous installation.
 * With any other installMode, or none, only the common steps run. Install and data paths must be
 * final before SetLogPidFileAndWorkDirectory is called and before the first-existing-parent
 * attributes and LOGDIR_PATH are computed, since all of them read those values. Deletion failures
 * are swallowed so that a missing folder never stops the action.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.process.InstallJettyBase;
import com.jalsavex.izpack.process.SOSFile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimeZone;

public class SetInstallPath implements PanelAction {

	public SetInstallPath () {
		super();
	}
	
	public void executeAction(InstallData idata, AbstractUIHandler ah) {
		
		boolean controllerMode = false;
		boolean agentMode = false;
		boolean jocMode = false;
	
		// A null installMode leaves all three flags false.
		if (idata.getVariable("installMode") != null) {
			controllerMode = idata.getVariable("installMode").equals("controller");
			agentMode = idata.getVariable("installMode").equals("agent");
			jocMode = idata.getVariable("installMode").equals("joc");
		}
		
		idata.setVariable("timeZone", TimeZone.getDefault().getID());
		
		// A license file is kept only for the Commercial option.
		if (!"Commercial".equals(idata.getVariable("licenseOption"))) {
			idata.setVariable("licenseFile", "");
		}		

		if (OsVersion.IS_UNIX) {
			// withRootPermissions comes from SetCommonAppData; without root a daemon cannot be
			// installed.
			if ("no".equals(idata.getVariable("withRootPermissions"))) {
				idata.setVariable("installAsDaemon", "no");
			}			
		}
		else
			if (OsVersion.IS_WINDOWS) {
				if (idata.getVariable("validServiceAccount") != null) {
					idata.setVariable("serviceAccount", idata.getVariable("validServiceAccount"));
				}				
			}
		
		// The normalized path is stored as originalInstallPath before controller mode appends its
		// subfolder below.
		Path installPath = SOSFile.normalizePath(idata.getInstallPath());
		idata.setInstallPath(installPath.toString());	
		idata.setAttribute("originalInstallPath", installPath.toString());
		
		Path appDataPath = SOSFile.normalizePath((Path)idata.getAttribute("APPDATA_PATH"));
		if (appDataPath != null)
			idata.setVariable("APPDATA_PATH", appDataPath.toString());

		// When the user-path variable yields no path, the install path stands in for it.
		Path userPath = SOSFile.normalizePath(idata.getVariable("UserPathPanelVariable"));
		if (userPath != null)
			idata.setVariable("UserPathPanelVariable", userPath.toString());
		else 
			userPath = installPath;

		if (controllerMode) {
			String controllerId = idata.getVariable("controllerId");
			idata.setVariable("controllerIdWithSuffix", controllerId);
			boolean isStandby = "yes".equals(idata.getVariable("isStandby"));

			// Example: controllerId "Primary" gives the subfolder primary; as standby it becomes
			// primary-backup, and controllerIdWithSuffix becomes "Primary -backup".
			String extInstallPath = controllerId.toLowerCase();
			if (isStandby) {
				if (idata.getVariable("serviceNameSuffix") == null || idata.getVariable("serviceNameSuffix").isEmpty())
					idata.setVariable("serviceNameSuffix", "backup");
				extInstallPath += "-backup";
				idata.setVariable("controllerIdWithSuffix", controllerId + " -backup");
			}
			
			// When the data path equals the user path, its parent is used, so that the controller
			// subfolder is appended to the parent rather than to that path.
			if (appDataPath != null && appDataPath.equals(userPath)) {
				userPath = userPath.getParent();
				idata.setVariable("UserPathPanelVariable", userPath.toString());
			}
			
			// An INSTALL_PATH attribute, when present, replaces the install path before the
			// subfolder is added.
			Path installP = (Path)idata.getAttribute("INSTALL_PATH");
			if (installP != null) {
				installPath = SOSFile.normalizePath(installP);
			}
			
			installPath = installPath.resolve(extInstallPath);
			appDataPath = userPath.resolve(extInstallPath);
			idata.setInstallPath(installPath.toString());
			idata.setVariable("APPDATA_PATH", appDataPath.toString());

			// Runs only after the install path and APPDATA_PATH carry the controller subfolder.
			new SetLogPidFileAndWorkDirectory().executeAction(idata, ah);

			// remove the lib/sos and -/patches
			deleteFolderFromPreviousInstall(installPath.resolve("lib/sos"), true);
			deleteFolderFromPreviousInstall(installPath.resolve("lib/3rd-party"), true);
			deleteFolderFromPreviousInstall(installPath.resolve("lib/jdbc"), true);
			deleteFolderFromPreviousInstall(installPath.resolve("lib/patches"), true);
			deleteFolderFromPreviousInstall(appDataPath.resolve("config/patches"), true);
			deleteFolderFromPreviousInstall(installPath.resolve("lib/ext"), true);
			// Do not delete the folder sos-temp
		} else if (agentMode) {
			// An agent uses the user path directly as its data folder, with no subfolder.
			appDataPath = userPath;
			idata.setVariable("APPDATA_PATH", appDataPath.toString());

			new SetLogPidFileAndWorkDirectory().executeAction(idata, ah);

			// remove the lib/sos and -/patches
			deleteFolderFromPreviousInstall(installPath.resolve("lib/sos"), true);
			deleteFolderFromPreviousInstall(installPath.resolve("lib/3rd-party"), true);
			deleteFolderFromPreviousInstall(installPath.resolve("lib/jdbc"), true);
			deleteFolderFromPreviousInstall(installPath.resolve("lib/patches"), true);
			deleteFolderFromPreviousInstall(appDataPath.resolve("config/patches"), true);
			deleteFolderFromPreviousInstall(installPath.resolve("yade/lib/sos"), true);
			deleteFolderFromPreviousInstall(installPath.resolve("yade/lib/3rd-party"), true);
			deleteFolderFromPreviousInstall(installPath.resolve("yade/lib/patches"), true);
		} else if (jocMode) {
			// Without a Jetty install the data folder is the real path of jetty_base, with links
			// resolved; toRealPath throws when it is missing or unreadable, and the install path
			// is used instead.
			if ("no".equals(idata.getVariable("withJettyInstall"))) {
				try{
					appDataPath = installPath.resolve("jetty_base").toRealPath();
				}catch(Exception e){	//for missing permissions or file doesn't exists
					appDataPath=installPath;
				}
			}
			else appDataPath = SOSFile.normalizePath(idata.getVariable("jettyBaseDir"));
			idata.setVariable("APPDATA_PATH", appDataPath.toString());
			idata.setVariable("UserPathPanelVariable", appDataPath.toString());			
			
			// On Windows no Jetty user is set; elsewhere Jetty runs as the runningUser chosen by
			// SetCommonAppData.
			if (OsVersion.IS_WINDOWS) {
				idata.setVariable("jettyUser", "");
				idata.setVariable("jettyUserHome", "");
			} else {
				idata.setVariable("jettyUser", idata.getVariable("runningUser"));
				idata.setVariable("jettyUserHome", idata.getVariable("runningUserHome"));
			}

			boolean asApiServer = "yes".equals(idata.getVariable("asApiServer"));
			if (asApiServer) {
				idata.setVariable("jocClusterId", "api");
			} else {
				idata.setVariable("jocClusterId", "joc");
				// An empty title defaults from ordering: "0" gives Primary, any other value gives
				// Secondary.
				if (idata.getVariable("jocTitle").trim().isEmpty()) {
					if ("0".equals(idata.getVariable("ordering")))
						idata.setVariable("jocTitle", "Primary");
					else 
						idata.setVariable("jocTitle", "Secondary");
				}
			}

			// Case-insensitive mapping: HIGH gives 2, MEDIUM gives 1, and any other value gives 0.
			switch(idata.getVariable("securityLevel").toUpperCase()) {
				case "HIGH":
					idata.setVariable("dbSecurityLevel", "2");
					break;
				case "MEDIUM":
					idata.setVariable("dbSecurityLevel", "1");
					break;
				default: // Lowest
					idata.setVariable("dbSecurityLevel", "0");
					break;
			}

			// The value "on" is stored as byInstaller; createTablesByJoc is true only for byJoc.
			if ("on".equals(idata.getVariable("databaseCreateTables")))
				idata.setVariable("databaseCreateTables", "byInstaller");
			
			final boolean createTablesByJoc = "byJoc".equals(idata.getVariable("databaseCreateTables"));
			idata.setVariable("createTablesByJoc", createTablesByJoc?"true":"false");
			
			// remove joc.war from a previous installation
			try {
				Files.deleteIfExists(appDataPath.resolve("webapps/joc.war"));
			} catch (IOException e) {
			}
			//remove the old folders
			deleteFolderFromPreviousInstall(appDataPath.resolve("WEB-INF"));
			deleteFolderFromPreviousInstall(appDataPath.resolve("webapps/joc"));
			deleteFolderFromPreviousInstall(installPath.resolve("db"));
			deleteFolderFromPreviousInstall(installPath.resolve("lib/patches"), true);
			// Removes files in lib whose names end in .jar.
			deleteFilesFromPreviousInstall(installPath.resolve("lib"), "\\.jar$", 0);
			deleteFolderFromPreviousInstall(appDataPath.resolve("db"), true);
			deleteFolderFromPreviousInstall(appDataPath.resolve("temp"), true);
			deleteFolderFromPreviousInstall(appDataPath.resolve("patches"));
			deleteFolderFromPreviousInstall(appDataPath.resolve("archive"));
			deleteFolderFromPreviousInstall(appDataPath.resolve("reporting/app"));
			deleteFolderFromPreviousInstall(appDataPath.resolve("reporting/tmp"));
			Path jettyFolder = installPath.resolve("jetty");
			if ("yes".equals(idata.getVariable("withJettyInstall"))) {
				Path binFolder = jettyFolder.resolve("bin");
				// The filter accepts directories only, so plain files directly inside jetty are
				// not deleted.
				DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
					public boolean accept(Path file) throws IOException {
						return ((Files.isDirectory(file) && !file.equals(binFolder)));	//Keep the bin folder
					}
				};
				// Every subfolder of jetty except bin is deleted whole; an IOException, for
				// example a missing jetty folder, skips this step.
				try (DirectoryStream<Path> subFolders = Files.newDirectoryStream(jettyFolder, filter)) {
					subFolders.forEach(subFolder -> deleteFolderFromPreviousInstall(subFolder));
				} catch (IOException e) {
				}
			}

			// Read after the cleanup above, with bin left in place.
			idata.setAttribute("oldJettyMainVersion", InstallJettyBase.jettyMainVersion(jettyFolder));
		} 
		try {
			// A failure to create the folder is ignored; the ancestor lookup below still works on
			// a missing path.
			Files.createDirectories(installPath);
		} catch (IOException e) {
		}		
		idata.setAttribute("firstExistParentOfInstallPath", getFirstExistParentDir(installPath));
		idata.setAttribute("firstExistParentOfAppDataPath", getFirstExistParentDir(appDataPath));

        // ============== Logverzeichnis bestimmen (Muss nach der oberen Bestimmung von appDataPath erfolgen)
        Path logDir = SOSFile.normalizePath(idata.getVariable("logDir"));
        Path logPath = SOSFile.normalizePath(idata.getVariable("logPath"));
		
      	// The default log folder is logs under the final data path, or the target of that folder
      	// when it is a symbolic link.
      	Path objVarLogDir = Paths.get("/var/log/");
      	Path objLogDir = appDataPath.resolve("logs");
        
    	// Ist das logs-Verzeichnis ein symbolischer Link?
    	if (Files.isSymbolicLink(objLogDir)) {
			// Dann das Ziel des Links verwenden
			try
			{
				Path pointsTo = Files.readSymbolicLink(objLogDir);
				// readSymbolicLink returns the link target as stored, which may be relative.
				idata.setVariable("LOGDIR_PATH", pointsTo.toString());
			}
			catch (IOException e){
				idata.setVariable("LOGDIR_PATH", objLogDir.toString());
			}
    	} else {
    		idata.setVariable("LOGDIR_PATH", objLogDir.toString());						
        }    		
    	if (OsVersion.IS_UNIX) {
    		if (logDir != null) {
    			// Path.startsWith compares whole name elements, so /var/log/app matches and
    			// /var/logs does not; the override also requires /var/log to exist and the JVM
    			// user to be root.
    			if (logDir.startsWith("/var/log/")) {
    				if (Files.isDirectory(objVarLogDir)) {
    					if (System.getProperty("user.name").equals("root"))
    						idata.setVariable("LOGDIR_PATH", logDir.toString());    					
    				} 
    			} 
    		}
    	}
    	// An explicit logPath overrides every choice above.
    	if (logPath != null)
			idata.setVariable("LOGDIR_PATH", logPath.toString());
		
	}
	
	private void deleteFolderFromPreviousInstall(Path folder) {
		deleteFolderFromPreviousInstall(folder, false);
	}
	
	/**
	 * Any exception from SOSFile.deleteFolder is swallowed, so a missing folder is not an error.
	 */
	private void deleteFolderFromPreviousInstall(Path folder, boolean retainRootFolder) {
		try {
			SOSFile.deleteFolder(folder, retainRootFolder);
		} catch (Exception e) {
		}

	}

	private void deleteFilesFromPreviousInstall(Path folder, String regexp, int flag) {
		try {
			SOSFile.deleteFiles(folder, regexp, flag);
		} catch (Exception e) {
		}
	}

	/**
	 * Example: /opt/a/b, where only /opt exists, gives /opt; the result is null when no ancestor
	 * exists.
	 */
	private Path getFirstExistParentDir(Path dir) {
		while(dir != null && !Files.exists(dir)) {
			dir = dir.getParent();
		}
		return dir;
	}

	public void initialize(PanelActionConfiguration pac){
	}
}
