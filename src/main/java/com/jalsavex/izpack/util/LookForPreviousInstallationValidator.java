/*
 * Checks whether a previous installation exists under the install path and, depending on
 * installMode, runs further host/port and access validators. validateData first runs
 * LookForPreviousInstallation and records any failure through Install.setInstallError. On Unix it
 * then fills in runningUser, and finally chooses checks by mode: update needs a found, complete
 * installation, while agent only needs access validation. The error message id is state set by
 * validateData, so getErrorMessageId is only meaningful after a call.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.izforge.izpack.util.OsVersion;

public class LookForPreviousInstallationValidator implements DataValidator {

	private String _errorMessageId = "install.notexist.error";

	@Override
	public String getErrorMessageId() {
		return _errorMessageId;
	}

	@Override
	public String getWarningMessageId() {
		return "install.notexist.warning";
	}

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	@Override
	public Status validateData(InstallData idata) {
		try {
			// Reset so an id left by an earlier failing call does not survive into this one.
			this._errorMessageId = "install.notexist.error";
			boolean installationFound = false;
			boolean installationError = false;

			// Restart checks stay on unless withRestartJS is "false" in any letter case. Null or
			// any other value keeps true.
			boolean withRestartJS = true;
			if (idata.getVariable("withRestartJS") != null && idata.getVariable("withRestartJS").equalsIgnoreCase("false")) {
				withRestartJS = false;
			}

			try {
				installationFound = new LookForPreviousInstallation().run(idata);
				Install.setInstallError(null);
			} catch (Exception e) {
				e.printStackTrace();
				Install.setInstallError(e.getMessage());
				// The failure is not rethrown here. Only update mode turns it into ERROR, and
				// other modes continue.
				installationError = true;
			}

			// The user variables are filled only when runningUser is null or empty, so values set
			// earlier are kept.
			if (OsVersion.IS_UNIX && (idata.getVariable("runningUser") == null || idata.getVariable("runningUser").isEmpty() )) {
				idata.setVariable("runningUser", idata.getVariable("USER_NAME"));
				idata.setVariable("runningUserHome", idata.getVariable("USER_HOME"));
			}

			// A missing installMode counts as a fresh install, which skips every mode-specific
			// check and returns OK.
			String installMode = "install";
			if (idata.getVariable("installMode") != null) {
				installMode = idata.getVariable("installMode");
			}

			if (installMode.equals("update")) {
				if (installationError) {
					System.out.println(String.format("The data of the previous installation are incomplete under %1$s.", idata.getInstallPath()));
					this._errorMessageId = "install.incomplete.error";
					return Status.ERROR;
				}

				if (!installationFound) {
					System.out.println(String.format("No Controller installations are found under %1$s.", idata.getInstallPath()));
					this._errorMessageId = "install.notexist.error";
					return Status.ERROR;
				}

				// Host/port and access are checked only for exactly one previous installation with
				// restart checks on. Host/port runs first, and its failure stops before access.
				if (idata.getVariable("numOfPrevInstallations").equals("1") && withRestartJS) {
					HostPortValidator hostPortValidator = new HostPortValidator();
					if (hostPortValidator.validateData(idata) == Status.ERROR) {
						this._errorMessageId = hostPortValidator.getErrorMessageId();
						return Status.ERROR;
					}

					AccessValidator accessValidator = new AccessValidator();
					if (accessValidator.validateData(idata) == Status.ERROR) {
						this._errorMessageId = accessValidator.getErrorMessageId();
						return Status.ERROR;
					}
				}
			} else if (installMode.equals("agent")) {
				AccessValidator accessValidator = new AccessValidator();
				if (accessValidator.validateData(idata) == Status.ERROR) {
					this._errorMessageId = accessValidator.getErrorMessageId();
					return Status.ERROR;
				}
			}
		} catch (Exception e) {
			// Any exception raised inside the outer try is only printed, and the method still
			// returns OK.
			System.out.println("LookForPreviousInstallationValidator: " + e.toString());
		}

		return Status.OK;
	}

}
