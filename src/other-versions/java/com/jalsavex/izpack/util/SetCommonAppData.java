package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;
import com.izforge.izpack.util.IoHelper;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.process.SOSCommandResult;
import com.jalsavex.izpack.process.SOSShell;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetCommonAppData implements PanelAction {

	@Override
	public void executeAction(InstallData idata, AbstractUIHandler ah) {
		// set UTF-8 as the default character encoding
		System.setProperty("file.encoding", "UTF-8");

		setPrivileged(idata);

		idata.setVariable("shellExt", ".sh");
		idata.setVariable("archiveExt", ".tar.gz");

		Boolean isAutomatedInstallation = (Boolean) idata.getAttribute("automatedInstallation");
		if (isAutomatedInstallation != null) {
			Install.isAutomatedInstallation = isAutomatedInstallation;
		}

		String strCommonAppData = null;

		if (OsVersion.IS_WINDOWS) {
			idata.setVariable("shellExt", ".cmd");
			idata.setVariable("archiveExt", ".zip");
			try {
				WindowsRegistry winReg = new WindowsRegistry();
				try {
					winReg.deleteOldUninstallKeys();
				} catch (Exception e) {}

				String commonAppData = null;
				try {
					// HKLM or HKEY_LOCAL_MACHINE
					commonAppData = winReg.readString("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common AppData");
				} catch (Exception e) {

				}
				try {
					if (commonAppData == null) {
						commonAppData = winReg.readString("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders", "Common AppData");
					}
				} catch (Exception e) {

				}

				if (commonAppData != null) {
					strCommonAppData = substituteEnvVars(commonAppData);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (strCommonAppData == null) {
				String strProgramData = substituteEnvVars(IoHelper.getenv("ProgramData"));
				if (strProgramData != null) {
					strCommonAppData = strProgramData;
				} else {
					String strAppData = substituteEnvVars(IoHelper.getenv("APPDATA"));
					String strAllUsersProfile = substituteEnvVars(IoHelper.getenv("ALLUSERSPROFILE"));
					if (strAppData != null && strAllUsersProfile != null) {
						strCommonAppData = strAllUsersProfile + File.separator + Paths.get(strAppData).getFileName().toString();
					}
				}
			}
		} else {
			String sudoUser = null;
			String sudoHome = idata.getVariable("USER_HOME");
			if ("yes".equals(idata.getVariable("withRootPermissions"))) {
				sudoUser = IoHelper.getenv("SUDO_USER");
				sudoHome = IoHelper.getenv("HOME");
				String suUser = IoHelper.getenv("USER");
				if (sudoUser != null && !sudoUser.isEmpty()) {
					suUser = sudoUser;
				}
				if (suUser != null && !suUser.isEmpty()) {
					idata.setVariable("USER_NAME",suUser);
				}
			}
			
			try {
				String home = getHomeDirFromPasswd(idata.getVariable("USER_NAME"));
				if (home != null)
					sudoHome = home;
			} catch (Throwable e) {
			}
			idata.setVariable("USER_HOME", sudoHome);
			
						
			if ("root".equals(idata.getVariable("USER_NAME"))) {
				strCommonAppData = "/var";
			}

		}
		idata.setVariable("runningUser", idata.getVariable("USER_NAME"));
		idata.setVariable("runningUserHome", idata.getVariable("USER_HOME"));

		if (strCommonAppData == null) {
			// fall back to the current user's home directory
			strCommonAppData = idata.getVariable("USER_HOME");
		}

		idata.setVariable("CommonAppData", strCommonAppData);
		idata.setVariable("requiredJavaVersion", idata.getInfo().getJavaVersion());
	}

	@Override
	public void initialize(PanelActionConfiguration pac) {
	}

	/*
	 * Substitutes the env vars of the form %SOMEVAR%.
	 */
	private String substituteEnvVars(String val) {
		if (val == null) {
			return null;
		}

		final String haystack = val;
		Matcher m = Pattern.compile("%([^%]+)%").matcher(haystack);
		String replaceWithStr = null;
		while (m.find()) {
			replaceWithStr = IoHelper.getenv(m.group(1));
			if (replaceWithStr != null) {
				val = val.replaceFirst(Pattern.quote(m.group(0)), replaceWithStr.replace('\\', '\u0000')).replace('\u0000', '\\');
			}
		}

		return val;
	}

	public static String getHomeDirFromPasswd(String user) throws Throwable {
		String home = null;
		String[] userAttributes = null;
		SOSCommandResult pr = SOSShell.executeCommand(new String[] { "getent", "passwd", user });
		if (pr.getExitCode() > 0) {
			Optional<String> userLine = Files.readAllLines(Paths.get("/etc/passwd")).stream().filter(line -> line.startsWith(user + ":")).findAny();
			if (!userLine.isPresent()) {
				return null;
			}
			userAttributes = userLine.get().split(":");
		} else {
			userAttributes = pr.getStdOut().split(":");
		}
		if (userAttributes != null && userAttributes.length > 5) {
			home = userAttributes[5];
		}
		return home;
	}

	private void setPrivileged(InstallData idata) {
		if ("privileged".equals(System.getProperty("izpack.mode")) ) {
			idata.setVariable("withRootPermissions", "yes");
		} else {
			idata.setVariable("withRootPermissions", "no");
		}
		
		if (OsVersion.IS_UNIX && "root".equals(idata.getVariable("USER_NAME"))) {
			idata.setVariable("withRootPermissions", "yes");
		}

	}
}
