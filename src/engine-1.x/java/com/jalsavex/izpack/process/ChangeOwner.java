/*
 * Makes the web and web/custom folders writable for everyone. For a non-root installing user, it
 * also hands ownership of the application data and install folders to that user and that user's
 * group. Both steps read install variables (USER_HOME, USER_NAME, APPDATA_PATH) and the install
 * path. Ownership is changed by running the id and chown commands through the inherited exec. Each
 * chown after the first runs only while the previous command returned 0. Any failure is logged
 * rather than rethrown, so the installer carries on.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;

public class ChangeOwner extends ProcessHelper {
	
	@Override
	public void run(AbstractUIProcessHandler handler, String[] args) throws Exception {
		// idata and handler are stored in the inherited fields before any log or exec call uses
		// them.
		idata = AutomatedInstallData.getInstance();
		this.handler = handler;

		String home = idata.getVariable("USER_HOME");
		String user = idata.getVariable("USER_NAME");
		String appDataPath = idata.getVariable("APPDATA_PATH");
		String installPath = idata.getInstallPath();
		File appDataPathParent = new File(appDataPath).getParentFile();
		File installPathParent = new File(installPath).getParentFile();
		File webPath = new File(idata.getInstallPath(),"web");
		File webCustomPath = new File(webPath,"custom");
		File webCustomFile = new File(webCustomPath, "custom.inc.php");
		File configDir = new File(appDataPath,"config");
		File logDir = new File(appDataPath,"logs");
		File mailDir = new File(appDataPath,"mail");
		File jobsDir = new File(appDataPath,"jobs");
		File[] appDataSubDirs = new File[] { configDir, logDir, mailDir, jobsDir };
		String firstExistParentOfInstallPath = (String)idata.getAttribute("firstExistParentOfInstallPath");
		String firstExistParentOfAppDataPath = (String)idata.getAttribute("firstExistParentOfAppDataPath");

		// Each level is made writable for all users only if it exists and the level above was
		// changed successfully; custom.inc.php is handled last.
		if(webPath.exists()) {
			if(webPath.setWritable(true,false)) {
				if(webCustomPath.exists()) {
					if(webCustomPath.setWritable(true,false)) {
						if(webCustomFile.exists()) {
							webCustomFile.setWritable(true,false);
						}
					}
				}
			}
		}

		// For root the whole ownership block is skipped.
		if(!user.equals("root")) {
			log("");
			log(60,"+"+repeat('-',120));
			log("|   Change owner in %1$s to %2$s",appDataPath,user);
			log(60,"+"+repeat('-',120));
			try {
				ProcessResult pr = new ProcessResult();
                try {
                	// id -gn prints the user's primary group. On success, user becomes
                	// "user:group", so every later chown also sets the group; on failure the plain
                	// user name is kept.
                	pr = exec(new String[] { "id", "-gn", user });
    				if (pr.exitValue == 0 && pr.stdout.trim().length()>0) {
                    	log("... the user group of \"%1$s\" is \"%2$s\".",user,pr.stdout.trim());
                    	user += ":"+pr.stdout.trim();
    				} else {
    					throw new Exception(pr.stderr);
    				}
                } catch (Exception e) {
                	log("... the user group of \"%1$s\" couldn't find out.",user);
                	log(e);
                	pr = new ProcessResult();
                }

				// Stops at the first subdirectory whose recursive chown returns non-zero. Missing
				// subdirectories are skipped; if none exist, pr still holds the group lookup's
				// result.
				int exitValue = 0;
				for (File subDir : appDataSubDirs) {
					if (subDir.exists() && exitValue == 0) {
						pr = exec(new String[] { "chown", "-R", "-f", user, subDir.getAbsolutePath() });
						exitValue = pr.exitValue;
					}
				}

				// Only paths under the home directory are handed over; the data folder itself is
				// chowned without -R.
				if(appDataPath.startsWith(home)) {
					if (pr.exitValue == 0) {
						pr = exec(new String[] { "chown", "-f", user, appDataPath });
					}

					if (firstExistParentOfAppDataPath == null) {
						firstExistParentOfAppDataPath = home;
					}
					// Walks upward from the parent, chowning each folder, until it reaches the
					// first existing parent or leaves it. Example: appDataPath /h/u/a/b/data with
					// first existing parent /h/u/a chowns /h/u/a/b, then stops at /h/u/a.
					while (pr.exitValue == 0 && !appDataPathParent.getAbsolutePath().equals(firstExistParentOfAppDataPath) && appDataPathParent.getAbsolutePath().startsWith(firstExistParentOfAppDataPath)) {
						pr = exec(new String[] { "chown", "-f", user, appDataPathParent.getAbsolutePath() });
						appDataPathParent = appDataPathParent.getParentFile();
					}
				}

				if(installPath.startsWith(home)) {
					if (pr.exitValue == 0) {
						pr = exec(new String[] { "chown", "-R", "-f", user, installPath });
					}

					if (firstExistParentOfInstallPath == null) {
						firstExistParentOfInstallPath = home;
					}
					while (pr.exitValue == 0 && !installPathParent.getAbsolutePath().equals(firstExistParentOfInstallPath) && installPathParent.getAbsolutePath().startsWith(firstExistParentOfInstallPath)) {
						pr = exec(new String[] { "chown", "-f", user, installPathParent.getAbsolutePath() });
						installPathParent = installPathParent.getParentFile();
					}
				}

				// The last command's exit value decides the outcome, and its stderr becomes the
				// logged error.
				if (pr.exitValue == 0) {
					log("... done");
				} else {
					throw new Exception(pr.stderr);
				}
			} catch(Exception e) {
				log("... error occurred:");
				log(e);
			}
		}

	}
}
