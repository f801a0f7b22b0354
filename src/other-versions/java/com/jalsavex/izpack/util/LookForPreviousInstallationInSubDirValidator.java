/*
 * Validates the subdirectory chosen for updating an earlier installation. A single entry in
 * foundInstallations is taken as subDir at once. Otherwise subDir must be set and
 * LookForPreviousInstallation must find an installation there, after which host/port and access
 * checks run unless withRestartJS is "false". The error id chosen on each path is kept in
 * errorMessageId, which getErrorMessageId returns after validateData.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

public class LookForPreviousInstallationInSubDirValidator implements DataValidator  {

	private String errorMessageId = "install.notexist.error";

	public String getErrorMessageId() {
		return this.errorMessageId;
	}

	public String getWarningMessageId() {
		return "install.notexist.warning";
	}

	public boolean getDefaultAnswer() {
		return false;
	}

	public DataValidator.Status validateData(AutomatedInstallData idata) {
		// Reset on each call because the field outlives a single validation.
		errorMessageId = "install.notexist.error";

		String subDir = idata.getVariable("subDir");
		
		List<Path> foundInstallations = (List<Path>) idata.getAttribute("foundInstallations");			
		
   		String launchScheduler = idata.getVariable("launchController");
   		
   		boolean withRestartJS = true;
   		// Checks stay on when the variable is missing or holds any value other than false, in any
   		// letter case.
   		if ( idata.getVariable("withRestartJS") != null && idata.getVariable("withRestartJS").equalsIgnoreCase("false") ) {
			withRestartJS = false;
  		}
		
		// This early return skips every later check and leaves the subDir.N variables in place.
		if ( foundInstallations != null && foundInstallations.size() == 1 ) {
			idata.setVariable("subDir", foundInstallations.get(0).getFileName().toString());
			return DataValidator.Status.OK;
		}
		
		if ((subDir == null) || (subDir.isEmpty()) ) {
			errorMessageId = "update.subdir.isempty";
			System.out.println(String.format("Please choose a subdirectory of %1$s!", idata.getInstallPath()));
			return DataValidator.Status.ERROR;
		}
 
		boolean installationFound = false;
		boolean installationError = false;
		
		try {
			LookForPreviousInstallation lookForPreviousInstallation = new LookForPreviousInstallation();
			installationFound = lookForPreviousInstallation.run(idata, subDir);
			// Cleared on success so a message from an earlier failed attempt does not remain.
			idata.setVariable("installError", "");			
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// Replaced below by install.incomplete.error; only installError keeps the exception
			// text.
			errorMessageId = e.getMessage();
			idata.setVariable("installError", e.getMessage());		
			installationError = true;
			installationFound = false;
		}

		// Copied before the error checks, so launch is set even when validation fails.
		if (launchScheduler != null) {			idata.setVariable("launch", launchScheduler);
		}
		
		if (installationError) {
			System.out.println(String.format("The data of the previous installation are incomplete under %1$s.", idata.getInstallPath() + subDir));
			errorMessageId = "install.incomplete.error";
			return DataValidator.Status.ERROR;
		}	

		if (!installationFound) {
			System.out.println(String.format(
					"No Controller installations are found under %1$s.", idata.getInstallPath() + subDir));
			errorMessageId = "install.notexist.error";
			return DataValidator.Status.ERROR;
		}
		
		// Host/port is checked before access, so only the first failing validator's id is
		// reported.
		if ( withRestartJS ) {
			HostPortValidator hostPortValidator = new HostPortValidator();
			if (hostPortValidator.validateData(idata) == DataValidator.Status.ERROR) {
				errorMessageId = hostPortValidator.getErrorMessageId(); 
				return DataValidator.Status.ERROR;
			}
			
			AccessValidator accessValidator = new AccessValidator();
			if (accessValidator.validateData(idata) == DataValidator.Status.ERROR) {
				errorMessageId = accessValidator.getErrorMessageId(); 
				return DataValidator.Status.ERROR;
			}
		}

		// The numbered list is cleared only once everything has passed.
		Properties vars = idata.getVariables();
		for (int i = 0; i < 100; i++) {	
			if ( vars.containsKey("subDir." + i)) {
				vars.remove("subDir." + i);
			}
		} 
		return DataValidator.Status.OK;
	}
}
