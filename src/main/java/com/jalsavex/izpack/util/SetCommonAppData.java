/*
 * Sets installer variables for the platform, for the user the installation runs for, and for a
 * shared application-data folder. executeAction calls setPrivileged first, because the Unix branch
 * reads withRootPermissions. It then picks the script and archive extensions and resolves
 * CommonAppData: on Windows from the registry or the environment through substituteEnvVars,
 * elsewhere from root status, with the home folder taken from getHomeDirFromPasswd. runningUser
 * and runningUserHome are copied from USER_NAME and USER_HOME only after the sudo adjustment, and
 * UserValidator falls back to those same two variables when runningUser is empty.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;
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

	public SetCommonAppData () {
		super();
	}
	
	public void executeAction(InstallData idata, AbstractUIHandler ah) {
		System.setProperty("file.encoding", "UTF-8");
		setPrivileged(idata);

		// Define platform specific extensions
		idata.setVariable("shellExt", ".sh");
		idata.setVariable("archiveExt", ".tar.gz");
		
		// The attribute may be absent; Install.isAutomatedInstallation then keeps whatever value
		// it already had.
		Boolean isAutomatedInstallation = (Boolean) idata.getAttribute("automatedInstallation");
		if (isAutomatedInstallation != null) {
			Install.isAutomatedInstallation = isAutomatedInstallation;	
		}
	
		String strCommonAppData = null;
		// Windows replaces the .sh and .tar.gz defaults set just above with .cmd and .zip.
		if (OsVersion.IS_WINDOWS) {
			idata.setVariable("shellExt", ".cmd");
			idata.setVariable("archiveExt", ".zip");		
			try {
				WindowsRegistry winReg = new WindowsRegistry();
				// Any failure while removing old uninstall keys is ignored, so the folder lookup
				// below still runs.
				try {
					winReg.deleteOldUninstallKeys();
				} catch (Exception e) {
				}
				
				String commonAppData = null;
				try {
					commonAppData = winReg.readString("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders","Common AppData");
				} catch (Exception e) {
				}
				// This key is read only when the Shell Folders read returned null or threw.
				try {
					if (commonAppData == null)
						commonAppData = winReg.readString("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders","Common AppData");
				} catch (Exception e) {
				}
				if (commonAppData != null){
					// commonAppData may contain environment variables, e.g.
					// %ALLUSERSPROFILE%\Anwendungsdaten
					// %PUBLIC%
					// %SystemRoot%\Dokumente und Einstellungen\All Users\Anwendungsdaten
					// %UserProfile%
					strCommonAppData = substituteEnvVars(commonAppData);
				}							
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Fallback order when the registry gave nothing: the ProgramData variable first, then
			// ALLUSERSPROFILE combined with the last name in APPDATA.
			if (strCommonAppData == null) {
				String strProgramData = substituteEnvVars(System.getenv("ProgramData"));
				if (strProgramData != null) {
					strCommonAppData = strProgramData;
				}
				else {
					// Simulate ProgramData, e.g. from APPDATA =  C:\Users\root\AppData\Roaming
					String strAppData = substituteEnvVars(System.getenv("APPDATA"));
					String strAllUsersProfile = substituteEnvVars(System.getenv("ALLUSERSPROFILE")); // C:\ProgramData
					if(strAppData != null && strAllUsersProfile != null){
							// Example: APPDATA C:\Users\root\AppData\Roaming and ALLUSERSPROFILE
							// C:\ProgramData give C:\ProgramData\Roaming.
							strCommonAppData = strAllUsersProfile+File.separator+Paths.get(strAppData).getFileName().toString();
					}
				}
			}
		}
		else {
			String sudoUser = null;
			String sudoHome = idata.getVariable("USER_HOME");
			// With root permissions the real user is SUDO_USER when it is non-empty, otherwise
			// USER; if both are empty or unset, USER_NAME stays unchanged.
			if ("yes".equals(idata.getVariable("withRootPermissions"))) {
				sudoUser = System.getenv("SUDO_USER");
				sudoHome = System.getenv("HOME");
				String suUser = System.getenv("USER");
				if (sudoUser!= null && !sudoUser.isEmpty())
					suUser = sudoUser;
				if (suUser != null && !suUser.isEmpty()) {
					idata.setVariable("USER_NAME", suUser);
				}
			}
			// HOME may pointing to another user's home
			try { // In case of passwd file is in a wrong format
				// The passwd entry of the current USER_NAME overrides HOME; a null result or any
				// exception keeps the earlier value.
				String home = getHomeDirFromPasswd(idata.getVariable("USER_NAME"));
				if (home != null) {
					sudoHome = home;
				}			
			} catch (Throwable e) {
			}
			idata.setVariable("USER_HOME", sudoHome);			
			
			// Installzweck: sudo <installer> <user> ... diese hat der User_name den Wert root
			if ("root".equals(idata.getVariable("USER_NAME"))) {
				strCommonAppData = "/var";					
			}		
		}
		idata.setVariable("runningUser", idata.getVariable("USER_NAME"));
		idata.setVariable("runningUserHome", idata.getVariable("USER_HOME"));
		// Example: a non-root Unix user has no folder chosen above, so CommonAppData becomes that
		// user's home.
		if (strCommonAppData == null)
			strCommonAppData = idata.getVariable("USER_HOME");
		idata.setVariable("CommonAppData",strCommonAppData);
		idata.setVariable("requiredJavaVersion", idata.getInfo().getJavaVersion());
	}

	public void initialize(PanelActionConfiguration pac){
	}	
	
	/**
	 * Replaces each %NAME% with the environment value and leaves unknown names literal; null in
	 * gives null out. Matches come from the unchanged input, so a substituted value containing
	 * %...% is not expanded again. Backslashes in a value are swapped for char 0 so that
	 * replaceFirst does not treat them as escapes, then restored: with
	 * ALLUSERSPROFILE=C:\ProgramData, %ALLUSERSPROFILE%\Anwendungsdaten becomes
	 * C:\ProgramData\Anwendungsdaten.
	 */
	private String substituteEnvVars(String val) {
		if (val == null)
			return null;
		String haystack = val;
		Matcher m = Pattern.compile("%([^%]+)%").matcher(haystack);
		String replacement = null;
		while (m.find()) {
			replacement = System.getenv(m.group(1));
			if (replacement != null) {
				replacement = replacement.replace('\\', (char) 0);
				val = val.replaceFirst(Pattern.quote(m.group(0)), replacement).replace((char) 0, '\\');
			}
		}
		return val;
	}

	/**
	 * Asks getent first and reads /etc/passwd only when its exit code is above zero; the home is
	 * the sixth colon-separated field, so root:x:0:0:root:/root:/bin/bash gives /root. Returns
	 * null when the user has no line or the line has fewer than six fields.
	 */
	public static String getHomeDirFromPasswd(String user) throws Throwable {
		SOSCommandResult pr = null;
		String home = null;
		String[] userAttributes = null;
		pr = SOSShell.executeCommand(new String[]{"getent", "passwd", user});
		
		if (pr.getExitCode() > 0) {
			Optional<String> userLine = Files.readAllLines(Paths.get("/etc/passwd")).stream().filter(line -> line.startsWith(user + ":")).findAny();
			if (!userLine.isPresent())
				return null;
			userAttributes = userLine.get().split(":");
		}
		else {
			userAttributes = pr.getStdOut().split(":"); 
		}
		if (userAttributes != null && userAttributes.length > 5) {
			home = userAttributes[5];
		}
		return home;
	}

	/**
	 * Root permissions are granted by the izpack.mode property "privileged", or on Unix when
	 * USER_NAME is already root.
	 */
	private void setPrivileged(InstallData idata) {
		if ("privileged".equals(System.getProperty("izpack.mode"))) {
			idata.setVariable("withRootPermissions", "yes");
		} else {
			idata.setVariable("withRootPermissions", "no");
		}
		if (OsVersion.IS_UNIX && "root".equals(idata.getVariable("USER_NAME"))) {
			idata.setVariable("withRootPermissions", "yes");
		}
	}
}
