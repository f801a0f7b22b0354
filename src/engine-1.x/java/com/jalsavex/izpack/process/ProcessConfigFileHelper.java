/*
 * Drives installer steps that configure one file: run reads its flags, locates the file in a
 * subdirectory of getConfigDir, and hands it, with a sibling tmp_ file, to the subclass's process.
 * The tmp_ file is the default version. Depending on which files exist and are writable, it is
 * merged by process, swapped in for a file that failed, renamed to become the file, or left for
 * the user. The other protected helpers give subclasses quote normalisation, password masking for
 * log lines and comment stripping.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.StringTokenizer;

public abstract class ProcessConfigFileHelper extends ProcessHelper {
	/**
	 * run replaces this with the installer variable installMode, and only the value update changes
	 * behaviour here.
	 */
	protected String installMode = "install";

	protected abstract String getConfigFilename();

	protected abstract String getConfigDir();

	protected abstract String getConfigSubDir();

	protected abstract void process(final File configFile, final File configTmpFile) throws Exception;

	@Override
	public void run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {
		boolean withTmpFile = false;
		try {
			idata = AutomatedInstallData.getInstance();
			this.handler = handler;
			if (idata.getVariable("installMode") != null) {
				installMode = idata.getVariable("installMode");
			}

			String configFilename = null;
			String configSubDir = null;
			boolean silent = false;
			boolean test = false;

			// The value after -f or -d is not skipped, so with repeated flags the last value wins,
			// and a value that is itself -s or -t also sets that flag.
			for (int i = 0, argsLength = args.length; i < argsLength; i++) {
				if (args[i].equals("-f") && i + 1 < argsLength) {
					configFilename = args[i + 1];
				}
				if (args[i].equals("-d") && i + 1 < argsLength) {
					configSubDir = args[i + 1];
				}
				if (args[i].equals("-s")) {
					silent = true;
				}
				if (args[i].equals("-t")) {
					test = true;
				}
			}
			verbose = !silent;

			if (configFilename == null) {
				configFilename = getConfigFilename();
			}
			if (configSubDir == null) {
				configSubDir = getConfigSubDir();
			}
			// Subclass getters may return null; the file must then come from -f and -d, or the
			// step stops through the outer catch, which logs this message.
			if (configFilename == null || configSubDir == null) {
				throw new IllegalArgumentException("The filename parameter is missing.");
			}
			File configDir = new File(getConfigDir(), configSubDir);
			File configFile = new File(configDir, configFilename);
			File configTmpFile = new File(configDir, "tmp_" + configFilename);
			// Captured before process or a rename can use up the tmp_ file.
			withTmpFile = configTmpFile.exists();

			log("");
			log(60, "+" + repeat('-', 120));
			log("|   Configuration of ./%2$s/%1$s", configFilename, configSubDir
					.replace('\\', '/'));
			log(60, "+" + repeat('-', 120));

			// Four cases follow: a writable file, a read-only file, no file but a writable tmp_
			// file, and neither, where nothing is done beyond the header.
			if (configFile.canWrite()) {
				try {
					if (withTmpFile) {
						log("... %1$s of a previous installation found", configFilename);
					}
					process(configFile, configTmpFile);
					log("... done");
				} catch (Exception ex) {
					log("... error occurred:");
					log(ex);
					// Only outside update mode is the file that failed replaced by the default; in
					// update mode the user's file stays as it is.
					if (configTmpFile.canWrite() && !installMode.equals("update")) {
						String copyOfConfigFilename = saveOriginal(configFile, configTmpFile);
						if (copyOfConfigFilename != null) {
							log("... a default %1$s will be used", configFilename);
							log("... your previous %1$s is renamed to %2$s", configFilename,
									copyOfConfigFilename);
						} else {
							log("... configuration failed");
						}
					} else {
						log("... configuration failed");
						if (withTmpFile) {
							// Thrown only to reach the outer catch, which logs the message;
							// skipping the cleanup at the end keeps the tmp_ file the message
							// points to.
							throw new Exception(String.format(
									"... please look at %1$s for new configuration entries",
									configTmpFile.getAbsolutePath()));
						}
					}
				}
			} else if (configFile.exists()) {
				if (withTmpFile) {
					log("... %1$s of a previous installation found", configFilename);
				} else {
					log("... %1$s found", configFilename);
				}
				log("... but it has no write permissions");
				log("... configuration failed");
				if (withTmpFile) {
					throw new Exception(String.format(
							"... please look at %1$s for new configuration entries",
							configTmpFile.getAbsolutePath()));
				}
			} else if (configTmpFile.canWrite()) {
				if (installMode.equals("update")) {
					log("... %1$s of a previous installation not found", configFilename);
					log("... a default %1$s will be used", configFilename);
				}
				// A failed rename is logged by the outer catch and leaves the tmp_ file in place.
				if (!configTmpFile.renameTo(configFile)) {
					log("... configuration failed");
					throw new Exception(String.format("%1$s couldn't renamed to %2$s",
							configTmpFile.getAbsolutePath(), configFile.getAbsolutePath()));
				}
				log("... done");
			}
			// Test mode (-t) keeps the tmp_ file; reaching this point means no exception named it
			// to the user.
			if (!test && configTmpFile.canWrite()) {
				configTmpFile.delete();
			}
		} catch (Exception ex) {
			log(ex);
		}
	}

	/**
	 * Returns the path where the original was kept, or null when any step fails. The name is split
	 * at the first dot, so settings.ini reserves a name like settings_<random>.ini in the same
	 * directory.
	 */
	private String saveOriginal(final File configFile, final File configTmpFile)
			throws IOException {
		String configFilename = configFile.getName();
		int firstDotPosition = configFilename.indexOf(".");
		String extention = "";
		String baseName = configFilename;
		if (firstDotPosition > -1) {
			extention = configFilename.substring(firstDotPosition);
			baseName = configFilename.substring(0, firstDotPosition);
		}
		File copyOfConfigFile = File
				.createTempFile(baseName + "_", extention, configFile.getParentFile());
		// createTempFile reserves a unique name by creating the file, so it is deleted before the
		// original is renamed onto it; after that the tmp_ file takes the original's place.
		if (copyOfConfigFile.delete() && configFile.renameTo(copyOfConfigFile)
				&& configTmpFile.renameTo(configFile)) {
			return copyOfConfigFile.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Swaps the two quote kinds in the trimmed value. Each single quote comes back as its own
	 * token and becomes a double quote, while double quotes in other tokens become single quotes,
	 * e.g. 'a"b' turns into "a'b".
	 */
	protected String normalizeValue(final String value) {
		StringTokenizer tokenizer = new StringTokenizer(value.trim(), "'", true);
		String result = "", token = "";
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			result += token.equals("'") ? "\"" : token.replace('"', '\'');
		}
		return result;
	}

	/**
	 * A key containing password masks the whole value; otherwise only the first -password= option
	 * in the value is masked, e.g. -u=x -password=s1 -p=2 becomes -u=x -password=*** -p=2. Both
	 * checks are case-sensitive.
	 */
	protected String maskPasswordForLog(final String key, String val) {
		if (key.indexOf("password") > -1) {
			val = "***";
		} else if (val.indexOf("-password") > -1) {
			val = val.replaceFirst("-password=[^\\p{Blank}]*([\\p{Blank}]*|')",
					"-password=***$1");
		}
		return val;
	}

	/**
	 * Returns the text without comments, line by line; the reader passed in is read to the end and
	 * closed here.
	 */
	protected String removeComments(final BufferedReader in, final char... lineCommentChars)
			throws IOException {
		StringWriter writer = new StringWriter();
		StringWriter output = new StringWriter();
		String line = "";
		while ((line = in.readLine()) != null) {
			// StreamTokenizer treats a backslash inside quotes as an escape, so backslashes are
			// doubled to survive it, except before a quote, so escaped quotes still work.
			writer.append(line.replaceAll("\\\\(?!['\"])", "\\\\\\\\") + newline);
		}
		in.close();

		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(writer.toString()));
		tokenizer.resetSyntax();
		tokenizer.slashStarComments(true);
		tokenizer.slashSlashComments(true);
		tokenizer.eolIsSignificant(false);
		tokenizer.whitespaceChars(0, 8);
		tokenizer.whitespaceChars(10, 31);
		tokenizer.wordChars(9, 9);
		tokenizer.wordChars(32, 255);
		tokenizer.commentChar('/');
		if (lineCommentChars != null) {
			for (char c : lineCommentChars) {
				tokenizer.commentChar(c);
			}
		}
		tokenizer.quoteChar('"');
		tokenizer.quoteChar('\'');

		int ttype = 0, lastline = -1;
		String sval = "", lineText = "";
		while (ttype != StreamTokenizer.TT_EOF) {
			ttype = tokenizer.nextToken();
			sval = "";
			switch (ttype) {
			case StreamTokenizer.TT_NUMBER:
				sval = tokenizer.nval + "";
				break;
			case StreamTokenizer.TT_WORD:
				// Words get no escape processing, so the doubling done above is undone here.
				sval = tokenizer.sval.replaceAll("\\\\\\\\", "\\\\");
				break;
			case '"':
				// Quoted tokens come back without their quotes and with escapes resolved, so
				// quotes are put back and inner ones escaped again.
				sval = "\"" + tokenizer.sval.replaceAll("\"", "\\\\\"") + "\"";
				break;
			case '\'':
				sval = "'" + tokenizer.sval.replaceAll("'", "\\\\'") + "'";
				break;
			default:
				break;
			}
			// Tokens are joined per input line, and a line is emitted only when a token from a
			// later line arrives. The EOF token supplies this for the last line, because each line
			// was stored with a trailing newline. Lines without tokens, such as blank or
			// comment-only lines, disappear.
			int lineno = tokenizer.lineno();
			if (lineno == lastline) {
				lineText += sval;
			} else {
				if (lastline != -1) {
					output.append(lineText + newline);
				}
				lineText = sval;
			}
			lastline = lineno;
		}
		return output.toString();
	}

}
