/*
 * Checks a Windows service account while installing. On other systems it always passes. On Windows
 * it resolves the account from the "serviceAccount" and "HOST_NAME" variables through
 * ProcessHelper and stores the resolved name. Any exception from that lookup fails validation.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.process.ProcessHelper;

import java.nio.file.attribute.UserPrincipal;

public class WindowsAccountValidator implements DataValidator {
	

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	@Override
	public String getErrorMessageId() {
		return "windows.account.validation.error";
	}

	@Override
	public String getWarningMessageId() {
		return "windows.account.validation.error";
	}

	@Override
	public Status validateData(InstallData idata) {
		if (!OsVersion.IS_WINDOWS) {
			return Status.OK;
		}
		try {
			UserPrincipal principal = ProcessHelper.getWindowsAccount(idata.getVariable("serviceAccount"), idata.getVariable("HOST_NAME"));
			// A null principal stores an empty string and still passes, so later steps must treat
			// "" as "no account resolved".
			idata.setVariable("validServiceAccount", principal == null ? "" : principal.getName());
		} catch (Exception e) {
			return Status.ERROR;
		}
		return Status.OK;
	}

}
