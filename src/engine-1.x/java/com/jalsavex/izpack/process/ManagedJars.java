/*
 * Installs updated jar files from a staging directory into the library directory. When the library
 * directory is missing, the whole staging directory is renamed to it. Otherwise update removes the
 * jars that the staged ones replace and then moves each staged jar across. A staged jar replaces
 * both the unversioned jar named after its prefix and any versioned jar in the library with the
 * same prefix. Failures inside the try block are written to the installer log instead of being
 * passed to the caller.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Moves versioned com.jalsavex jar files from a staging directory (default <install>/tmp_lib) into the
 * library directory (default <install>/lib). Arguments 0 and 1 replace these paths.
 */
@SuppressWarnings("unchecked")
public class ManagedJars extends ProcessHelper {

	@Override
	public void run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {

		idata = AutomatedInstallData.getInstance();
		this.handler = handler;
		String jarsTargetDirName = idata.getInstallPath() + File.separator + "lib";
		String jarsSrcDirName = idata.getInstallPath() + File.separator + "tmp_lib";
		// Arguments are positional, so a target directory can only be given together with a
		// staging directory.
		if (args.length > 0) {
			jarsSrcDirName = args[0];
		}
		if (args.length > 1) {
			jarsTargetDirName = args[1];
		}
		File jarsSrcDir = new File(jarsSrcDirName);
		File jarsTargetDir = new File(jarsTargetDirName);

		log("");
		log(60, "+" + repeat('-', 120));
		log("|   Update jar files in ./lib");
		log(60, "+" + repeat('-', 120));

		try {
			// With no library directory there is nothing to replace, so one rename moves every
			// staged file at once; a false result from renameTo becomes an exception that the
			// catch below logs.
			if (!jarsTargetDir.exists()) {
				if (!jarsSrcDir.renameTo(jarsTargetDir)) {
					throw new Exception(String.format("The directory %1$s %ncouldn't be renamed to %2$s",
							jarsSrcDir, jarsTargetDir));
				}
				log("... done");
			} else {
				update(jarsSrcDir, jarsTargetDir);
			}
		} catch (Exception ex) {
			// This also receives the leftover-file exception from update, which is only logged, so
			// run returns normally.
			log("... error occurred:");
			log(ex);
		}
	}

	/**
	 * Order matters: obsolete jars are deleted before new ones are moved in, and the staging
	 * directory is removed only when nothing is left in it.
	 */
	private void update(final File jarsSrcDir, final File jarsTargetDir) throws Exception {
		// Both listings are case-insensitive, but the prefix pattern below is case-sensitive, so a
		// listed name that differs in case adds no prefix and, in the library, is not deleted as
		// obsolete.
		Vector<File> jars = SOSFile.getFilelist(jarsSrcDir.getAbsolutePath(),
				"^com\\.sos\\.(?:[^-]+-){3}[^\\.]+\\.jar$", Pattern.CASE_INSENSITIVE);
		Vector<File> oldJars = SOSFile.getFilelist(jarsTargetDir.getAbsolutePath(),
				"^com\\.sos\\.(?:[^-]+-){3}[^\\.]+\\.jar$", Pattern.CASE_INSENSITIVE);
		// Group 1 is "com.jalsavex." plus the text before the first dash, so "com.jalsavex.foo-1.2-a-b.jar"
		// gives "com.jalsavex.foo". Only the last dash part must be free of dots.
		Pattern pattern = Pattern.compile("^(com\\.sos\\.[^-]+)-[^-]+-[^-]+-[^\\.]+\\.jar$");
		Matcher matcher = null;
		File oldJar = null;
		// Several staged jars with one prefix add it more than once; the repeated lookup then
		// finds the unversioned jar already gone.
		ArrayList<String> prefixes = new ArrayList<String>();
		int cntErr = 0;
		int cntRemove = 0;

		// Compile a list of prefixes and delete them then from old jar files
		for (File jar : jars) {
			matcher = pattern.matcher(jar.getName());
			if (matcher.find()) {
				prefixes.add(matcher.group(1));
			}
		}
		log("... trying to delete obsolete jar files");
		for (String prefix : prefixes) {
			if (prefix.equals("com.jalsavex.scheduler.editor")) {
				oldJar = new File(jarsTargetDir, "scheduler-editor.jar");
			} else {
				// Dropping "com." gives the unversioned name, so "com.jalsavex.foo" maps to
				// "sos.foo.jar".
				oldJar = new File(jarsTargetDir, prefix.substring(4) + ".jar");
			}
			if (oldJar.exists()) {
				cntRemove++;
				if (!oldJar.delete()) {
					log("... old jar file %1$s couldn't be removed", oldJar.getName());
					cntErr++;
				} else {
					logOnlyToLogFile("... old jar file %1$s removed", oldJar.getName());
				}
			}
		}
		// With staged prefix P, every versioned P jar in the library is deleted, including one
		// with the same name as a staged jar.
		for (File jar : oldJars) {
			matcher = pattern.matcher(jar.getName());
			if (matcher.find() && prefixes.contains(matcher.group(1))) {
				cntRemove++;
				if (!jar.delete()) {
					log("... old jar file %1$s couldn't be removed", jar.getName());
					cntErr++;
				} else {
					logOnlyToLogFile("... old jar file %1$s removed", jar.getName());
				}
			}
		}
		// cntErr never exceeds cntRemove, so a zero sum means no obsolete jar was found.
		if (cntErr + cntRemove == 0) {
			log("... nothing to do");
		} else if (cntErr == 0) {
			log("... done");
		} else {
			log("Please delete the above %1$d jar files manually.", cntErr);
		}

		// Install new jar files
		log("... trying to install new jar files");
		for (File jar : jars) {
			// A same-named file is deleted only when writable; if it remains, the staged jar is
			// not moved and counts toward the leftovers below.
			oldJar = new File(jarsTargetDir, jar.getName());
			if (oldJar.canWrite()) {
				oldJar.delete();
			}
			if (!oldJar.exists()) {
				if (!jar.renameTo(oldJar)) {
					log("... jar file %1$s couldn't be installed", oldJar.getName());
				} else {
					logOnlyToLogFile("... jar file %1$s installed", oldJar.getName());
				}
			}
		}
		// Every remaining entry counts, not only jars, so any extra file in staging raises this
		// exception and keeps the staging directory.
		int cntSrcFiles = jarsSrcDir.list().length;
		if (cntSrcFiles > 0) {
			throw new Exception(String.format(
					"%1$d jar files remained in %2$s. %nPlease move them manually to %3$s",
					cntSrcFiles, jarsSrcDir.getAbsolutePath(), jarsTargetDir.getAbsolutePath()));
		}
		jarsSrcDir.delete();
		log("... done");
	}

}
