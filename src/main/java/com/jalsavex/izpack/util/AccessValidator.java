package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The nearest existing folder of the install path and of the data folder must be writable.
 */
public class AccessValidator implements DataValidator {

	@Override
	public Status validateData(InstallData idata) {
		String appDataPath = idata.getVariable("APPDATA_PATH");
		if (appDataPath == null || appDataPath.isEmpty()) {
			appDataPath = idata.getVariable("UserPathPanelVariable");
		}
		for (String dir : new String[] { idata.getInstallPath(), appDataPath }) {
			if (dir == null || dir.isEmpty()) {
				continue;
			}
			// check the nearest existing ancestor for write access, as JettyInstallValidator does
			Path path = Paths.get(dir).toAbsolutePath();
			while (path != null && Files.notExists(path)) {
				path = path.getParent();
			}
			if (path != null && !Files.isWritable(path)) {
				System.out.println(String.format("No write access to %1$s", path.toString()));
				return Status.ERROR;
			}
		}
		return Status.OK;
	}

	@Override
	public String getErrorMessageId() {
		return "access.validation.error";
	}

	@Override
	public String getWarningMessageId() {
		return "access.validation.warning";
	}

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}
}
