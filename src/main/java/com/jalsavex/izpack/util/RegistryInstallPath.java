/*
 * On non-Windows systems, with APP_NAME set and registerUninstaller equal to yes, stores the
 * install path as LatestPath in the current user's Java preferences. App names containing JS7 get
 * an extra JS7 level in the node path.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;
import com.izforge.izpack.util.OsVersion;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class RegistryInstallPath implements PanelAction {

	@Override
	public void executeAction(InstallData idata, AbstractUIHandler ah) {
		// Any failure, including a preferences store error, is swallowed, so the panel continues
		// without a recorded path.
		try {
			String appName = idata.getVariable("APP_NAME");
			String registerUninstaller = idata.getVariable("registerUninstaller");
			if (!OsVersion.IS_WINDOWS && appName != null && registerUninstaller != null && registerUninstaller.equals("yes")) {
				Logger l = Logger.getLogger("java.util.prefs");
	            l.setLevel(Level.OFF);
				Preferences prefs;

                if (appName.contains("JS7")) {
                    prefs = Preferences.userRoot().node("SOS/JS7/" + appName);
                    prefs.put("LatestPath", idata.getInstallPath());
                    // flush writes the value to the backing store now rather than at some later
                    // time.
                    prefs.flush();
                } else {
                    prefs = Preferences.userRoot().node("SOS/" + appName);
                    prefs.put("LatestPath", idata.getInstallPath());
                    prefs.flush();
                }
                
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void initialize(PanelActionConfiguration pac) {
	}
}
