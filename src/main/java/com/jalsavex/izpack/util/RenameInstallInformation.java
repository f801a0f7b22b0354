/*
 * Renames the .installationinformation file in the install directory to the name held in
 * installInformationName, replacing any file of that name. Failures are reported in
 * renameInstallInformationError rather than thrown.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class RenameInstallInformation implements PanelAction {

	@Override
	public void executeAction(InstallData idata, AbstractUIHandler ah) {
		String installInformationName = idata.getVariable("installInformationName");
		Path installPath = Paths.get(idata.getInstallPath());

		// Cleared first, so a message remains only if this run fails.
		idata.setVariable("renameInstallInformationError", "");

		Path installInformationFile = installPath.resolve(".installationinformation");

		try {
			if (installInformationName != null && !installInformationName.isEmpty()
					&& Files.exists(installInformationFile)) {
				Path dest = installPath.resolve(installInformationName);
				// With ATOMIC_MOVE, whether an existing target is replaced depends on the file
				// system, so the target is removed beforehand.
				Files.deleteIfExists(dest);
				Files.move(installInformationFile, dest, StandardCopyOption.ATOMIC_MOVE);
			}
		} catch (Exception e) {
			idata.setVariable("renameInstallInformationError", e.toString());
		}
	}

	@Override
	public void initialize(PanelActionConfiguration pac) {
	}
}
