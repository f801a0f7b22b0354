/*
 * Checks on Unix that the user recorded as runningUser exists and records that user's home as
 * runningUserHome; on other systems validation always passes. When runningUser is empty it is
 * filled from USER_NAME and USER_HOME. A different user is looked up with getent, with a fallback
 * to /etc/passwd.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.process.SOSCommandResult;
import com.jalsavex.izpack.process.SOSShell;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

public class UserValidator  implements DataValidator {
	
	private String warnId = "user.validation.warning";
	private String errorId = "user.validation.error";

	public Status validateData(InstallData idata) {
		return validateUser(idata);
	}

	public Status validateUser(InstallData idata) {
		if (OsVersion.IS_UNIX) {
			if (idata.getVariable("runningUser") == null || idata.getVariable("runningUser").isEmpty()) {
				// normalerweise ist runningUser bereits durch SetCommonAppData gesetzt
				idata.setVariable("runningUser", idata.getVariable("USER_NAME"));
				idata.setVariable("runningUserHome", idata.getVariable("USER_HOME"));
			}
			String runningUser = idata.getVariable("runningUser");
		
			// When the running user is the installing user, the home set earlier is kept and no
			// lookup is done.
			if (!runningUser.equals(idata.getVariable("USER_NAME"))) {
				try {
					String home = null;
					String[] userAttributes = null;
					SOSCommandResult pr = SOSShell.executeCommand(new String[]{"getent", "passwd", runningUser});
					// Same lookup as SetCommonAppData.getHomeDirFromPasswd, but a user with no
					// passwd line yields ERROR instead of null.
					if (pr.getExitCode() > 0) {
						System.out.println("getent passwd returns " + pr.getExitCode() + ". Try reading /etc/passwd...");
						Optional<String> userLine = Files.readAllLines(Paths.get("/etc/passwd")).stream().filter(line -> line.startsWith(runningUser + ":")).findAny();
						if (!userLine.isPresent())
							return Status.ERROR;
						userAttributes = userLine.get().split(":");
					}
					else {
						userAttributes = pr.getStdOut().split(":"); 
					}
					if (userAttributes != null && userAttributes.length > 5) {
						home = userAttributes[5];
					}
					// A missing or empty sixth field leaves the earlier runningUserHome in place.
					if (home != null && !home.isEmpty())
						idata.setVariable("runningUserHome", home);
				}
				catch (Throwable e) {
					e.printStackTrace();
					return Status.ERROR;
				}
			}
		}
		return Status.OK;
	}

	public String getErrorMessageId() {
		return errorId;
	}

	public String getWarningMessageId() {
		return warnId;
	}

	/**
	 * Returns true as the default answer.
	 */
	public boolean getDefaultAnswer() {
		return true;
	}
}
