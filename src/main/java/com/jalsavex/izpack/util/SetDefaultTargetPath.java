/*
 * Chooses the default install path. On Unix it starts from /opt, or from the user's home when /opt
 * is not writable, and appends the installation sub-path. It then looks for a LatestPath left by
 * an earlier install: in the Windows registry under HKLM, or elsewhere, when registerUninstaller
 * is yes, in user preferences. A stored path that is still a directory replaces the default, and
 * controller modes use its parent.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;
import com.izforge.izpack.util.OsVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class SetDefaultTargetPath implements PanelAction {

	@Override
	public void executeAction(InstallData idata, AbstractUIHandler ah) {
		if (OsVersion.IS_UNIX) {
			Path installPathBase = Paths.get("/opt");
			if (!Files.isWritable(installPathBase)) {
				installPathBase = Paths.get(idata.getVariable("USER_HOME"));
			}
			idata.setInstallPath(installPathBase.resolve(idata.getInfo().getInstallationSubPath()).toString());
		}

		// A failed lookup, such as a missing registry key, leaves this null and keeps the computed
		// default.
		String lastInstallPath = null;

		try {
			String appName = idata.getInfo().getAppName();
			String registerUninstaller = idata.getVariable("registerUninstaller");
			if (OsVersion.IS_WINDOWS) {
				WindowsRegistry winReg = new WindowsRegistry();
				if (appName.contains("JS7")) {
					lastInstallPath = winReg.readString("HKLM\\SOFTWARE\\SOS\\JS7\\" + appName, "LatestPath");
				} else {
					lastInstallPath = winReg.readString("HKLM\\SOFTWARE\\SOS\\" + appName, "LatestPath");
				}
			} else if (registerUninstaller != null && registerUninstaller.equals("yes")) {
				Logger l = Logger.getLogger("java.util.prefs");
	            l.setLevel(Level.OFF);
				Preferences prefs = Preferences.userRoot();
			
				if (appName.contains("JS7")) {
					if (prefs.nodeExists("SOS/JS7/" + appName)) {
						lastInstallPath = prefs.node("SOS/JS7/" + appName).get("LatestPath", "");
					}
				} else {
					if (prefs.nodeExists("SOS/" + appName)) {
						lastInstallPath = prefs.node("SOS/" + appName).get("LatestPath", "");
					}
				}
			}

		} catch (Exception e) {
			// no latest installation
		}

		if (lastInstallPath != null && !lastInstallPath.isEmpty()) {
			Path lastInstallP = Paths.get(lastInstallPath);
			if (lastInstallP != null && Files.isDirectory(lastInstallP)) {
				idata.setInstallPath(lastInstallPath);
				if (idata.getVariable("installMode") != null && idata.getVariable("installMode").contains("controller")) {
				// A stored path with no parent, such as a root directory, is used as stored.
				Path lastParentInstallP = lastInstallP.getParent();
					if (lastParentInstallP != null) {
						idata.setInstallPath(lastInstallP.getParent().toString());
					}
				}
			}
		}
	}

	@Override
	public void initialize(PanelActionConfiguration pac) {
	}

}
