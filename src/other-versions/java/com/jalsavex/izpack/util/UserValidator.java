/*
 * On Unix, defaults "runningUser" and "runningUserHome" to the installer's own user and home. When
 * another user is named, looks up that user's home directory. It uses getent passwd, and reads
 * /etc/passwd when getent exits above zero. Unknown users or any failure fail validation, and
 * other systems always pass.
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

public class UserValidator implements DataValidator {

	private String warnId = "user.validation.warning";
	private String errorId = "user.validation.error";
	
	@Override
	public Status validateData(InstallData idata) {
        return validateUser(idata);
	}
	
	public Status validateUser(final InstallData idata) {
		if (OsVersion.IS_UNIX) {
			if (idata.getVariable("runningUser") == null || (idata.getVariable("runningUser")).isEmpty()) {
				idata.setVariable("runningUser", idata.getVariable("USER_NAME"));
				idata.setVariable("runningUserHome", idata.getVariable("USER_HOME"));
			}
			String runningUser = idata.getVariable("runningUser");
			if (!runningUser.equals(idata.getVariable("USER_NAME"))) {
				try {
					String home = null;
					String[] userAttributes = null;
					SOSCommandResult pr = SOSShell.executeCommand(new String[] {"getent","passwd",runningUser});
					// The fallback runs only for exit codes above zero.
					if (pr.getExitCode() > 0) {
						System.out.println("getent passwd returns " + pr.getExitCode() + ". Try reading /etc/passwd...");
						// The trailing colon keeps "js" from matching a "js7" line.
						final Optional<String> userLine = Files.readAllLines(Paths.get("/etc/passwd")).stream().filter(line -> line.startsWith(runningUser + ":")).findAny();
						if (!userLine.isPresent()) {
							return Status.ERROR;
						}
						userAttributes = userLine.get().split(":");
					} else {
						userAttributes = pr.getStdOut().split(":");
					}

					// Passwd fields are name:pw:uid:gid:gecos:home:shell. For example,
					// "jobs:x:1001:1001::/home/jobs:/bin/bash" gives "/home/jobs". A missing or
					// empty home keeps the earlier value.
					if (userAttributes != null && userAttributes.length > 5) {
						home = userAttributes[5];
					}
					if (home != null && !home.isEmpty()) {
						idata.setVariable("runningUserHome", home);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					return Status.ERROR;
				}
			}
		}		
		return Status.OK;
	}


	@Override
	public String getErrorMessageId() {
		return errorId;
	}

	@Override
	public String getWarningMessageId() {
		return warnId;
	}

	@Override
	public boolean getDefaultAnswer() {
		// The default answer is true.
		return true;
	}

}
