/*
 * Base class for install steps that an installer process panel runs. The panel calls the
 * handler-taking run, which stores the install data and UI handler and then hands the arguments to
 * the subclass's run(args). The helpers log to the panel log file, the UI handler and the console
 * depending on verbose and automated mode. They also parse and rewrite option strings as ordered
 * maps, build relative paths and resolve Windows accounts. Others add Hikari pool properties to a
 * Hibernate XML, write DOM documents back to disk, and record a return code in install-result.log
 * under LOGDIR_PATH.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.izforge.izpack.panels.process.ProcessPanelWorker;
import com.jalsavex.izpack.util.Install;
import com.jalsavex.izpack.util.XmlInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ProcessHelper {

	/**
	 * Set by run(handler, idata, args); encodeInstallPath and updateInstallResult dereference it,
	 * so that run must come before them.
	 */
	public InstallData idata = null;
	/**
	 * May be null, in which case logging skips the UI output.
	 */
	protected AbstractUIProcessHandler handler = null;
	protected String newline = System.getProperty("line.separator");
	/**
	 * When false, log(...) writes only to the log file.
	 */
	protected boolean verbose = true;
	protected long timeout = 30;
	protected long cntProgress = 0;
	protected boolean ok = true;
	/**
	 * Properties that addHikari ensures; being a HashMap, the order in which they are visited is
	 * not defined.
	 */
	private static final Map<String, String> HIKARIPOOL = new HashMap<String, String>();
	private static final String poolProviderKey = "connection.provider_class";
	private static final String poolProviderHikariValue = "org.hibernate.hikaricp.internal.HikariCPConnectionProvider";

	static {
		HIKARIPOOL.put(poolProviderKey, poolProviderHikariValue);
		HIKARIPOOL.put("hikari.maximumPoolSize", "10");
	}

	/**
	 * Holds one command's output and exit code; the three-argument constructor turns null streams
	 * into empty strings.
	 */
	protected class ProcessResult {

		public String stdout = "";
		public String stderr = "";
		public int exitValue = 0;

		public ProcessResult() {
		}

		public ProcessResult(String stdout, String stderr, int exitValue) {
			this.stdout = stdout == null ? "" : stdout;
			this.stderr = stderr == null ? "" : stderr;
			this.exitValue = exitValue;
		}

		@Override
		public String toString() {
			return String.format("exit:[%d]%nstdout:%s%nstderr:%s", exitValue, stdout, stderr);
		}
	}

	/**
	 * Quoting styles chosen by writeOptions(options, quot).
	 */
	protected enum enu4Quoting {
		NOQUOTES, WINDOWS, UNIX
	}

	/**
	 * Entry point for the process panel; the fields must be set before delegating because the
	 * logging and result helpers read them.
	 */
	public boolean run(AbstractUIProcessHandler handler, InstallData idata, String[] args) throws Exception {
		this.idata = idata;
		this.handler = handler;
		return run(args);
	}

	public abstract boolean run(String[] args) throws Exception;

	/**
	 * Built by repeated concatenation; a count of zero or less gives an empty string.
	 */
	protected String repeat(char c, int i) {
		String str = "";
		for (int j = 0; j < i; j++) {
			str += c;
		}
		return str;
	}

	protected void log(String message, Object... args) {
		log(-1, message, args);
	}

	/**
	 * shorter is a cut length, -1 meaning no cut; it must not exceed the formatted message length
	 * or substring throws. The log file always gets the full message, the handler gets the cut
	 * text only in automated mode, and the console gets it only in interactive mode.
	 */
	protected void log(int shorter, String message, Object... args) {
		String message_ = message;
		if (verbose) {
			if (message != null) {
				// A message that is not a valid format for its args, such as one with a stray %,
				// is logged unformatted instead.
				try {
					message = String.format(message, args);
				} catch (Exception e) {
					message = message_;
				}
				if (ProcessPanelWorker.getLogfile() != null) {
					ProcessPanelWorker.getLogfile().println(message);
				}
				if (handler != null) {
					if (Install.isAutomatedInstallation && shorter > -1) {
						message = message.substring(0, shorter);
					}
					handler.logOutput(message, false);
				}
				if (Install.isAutomatedInstallation == false) {
					if (shorter > -1)
						message = message.substring(0, shorter);
					System.out.println(message);
				}
			}
		} else {
			logOnlyToLogFile(message, args);
		}
	}

	/**
	 * Writes the formatted message only into the log file.
	 */
	protected void logOnlyToLogFile(String message, Object... args) {
		String message_ = message;
		if (message != null) {
			try {
				message = String.format(message, args);
			} catch (Exception e) {
				message = message_;
			}
			if (ProcessPanelWorker.getLogfile() != null) {
				ProcessPanelWorker.getLogfile().println(message);
			}
		}
	}

	/**
	 * Marks install-result.log with code 1, then uses toString (or "unknown error" when the
	 * message is null) as the recorded install error. The full stack trace goes to the log file,
	 * and the short text goes to the handler as error output.
	 */
	protected void log(Throwable e) {
		updateInstallResult();
		String err = e.getMessage() != null ? e.toString() : "unknown error";
		Install.setInstallError(err);
		if (ProcessPanelWorker.getLogfile() != null) {
			StringWriter sw = null;
			PrintWriter pw = null;
			try {
				sw = new StringWriter();
				pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				ProcessPanelWorker.getLogfile().println(sw.toString());
			} catch (Exception e1) {
				ProcessPanelWorker.getLogfile().println(err);
			} finally {
				try {
					if (pw != null)
						pw.close();
					if (sw != null)
						sw.close();
				} catch (IOException e1) {
				}
			}
		}
		if (handler != null) {
			handler.logOutput(err, true);
		}
		if (Install.isAutomatedInstallation == false) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Checks run in order: an existing plain file raises IOException, a failed mkdirs raises
	 * SecurityException, and a directory that stays unwritable raises SecurityException.
	 */
	protected void mkdir(File dir) throws IOException, SecurityException {
		if (dir.exists() && dir.isFile()) {
			throw new IOException(String.format("The target directory %1$s is already a file", dir.getAbsolutePath()));
		}
		if ((!dir.exists()) && (!dir.mkdirs())) {
			throw new SecurityException(String.format("Permission denied to create the directory %1$s", dir.getAbsolutePath()));
		}
		if ((!dir.canWrite()) && (!dir.setWritable(true))) {
			throw new SecurityException(String.format("Permission denied to set the directory %1$s writable", dir.getAbsolutePath()));
		}
	}

	/**
	 * Returns the URL-encoded install path with slashes, spaces and a drive colon restored, or def
	 * when encoding changes nothing. "C:\a b" becomes "C%3A/a+b", then "C:/a b", which equals the
	 * plain path, so def is returned; "C:\a#b" gives "C:/a%23b", which is returned.
	 */
	protected String encodeInstallPath(String def) {
		String encodedInstallPath = def;
		String installPath = idata.getInstallPath();
		installPath = installPath.replace('\\', '/');
		try {
			String encoded = URLEncoder.encode(installPath, "UTF-8").replaceAll("%2F", "/")
					// URLEncoder.encode is using + instead %20
					.replaceAll("\\+", " ")
					// Restore colon (:) if it's the drive separator
					.replaceFirst("^([a-zA-Z])%3A", "$1:");
			if (!encoded.equals(installPath)) {
				encodedInstallPath = encoded;
			}
		} catch (UnsupportedEncodingException e) {
		}
		return encodedInstallPath;
	}

	/**
	 * Splits an option string into an ordered map from "-key" to the rest of the token, "="
	 * included. "-a=1" maps -a to "=1". A token ending in "=" keeps its key for a following quoted
	 * token, so -b= "x y" maps -b to "=x y", while -exe= "p" maps -exe to "p". A later duplicate
	 * key overwrites the value but keeps its first position.
	 */
	protected LinkedHashMap<String, String> parseOptions(String str0) throws IOException {
		if (str0 == null) {
			str0 = "";
		}
		// first replace Windows file separator, not possible with StreamTokenizer unquoted
		// then replace all blank chars with a space
		String str = str0.trim().replaceAll("\\\\(?![\"])", "\\\\\\\\").replaceAll("\\p{Blank}", " ");
		// StreamTokenizer is easier to get the command line options with quotation marks
		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(str));
		// All syntax is cleared first, so only characters 33-255 form words, only '"' quotes, and
		// no numbers or comments are parsed.
		tokenizer.resetSyntax();
		tokenizer.wordChars(33, 255);
		tokenizer.whitespaceChars(0, ' ');
		tokenizer.quoteChar('\"');
		tokenizer.slashStarComments(false);
		tokenizer.slashSlashComments(false);
		int ttype = 0;
		String key = "";
		String val = "";
		LinkedHashMap<String, String> args = new LinkedHashMap<String, String>();
		Pattern p = Pattern.compile("^(-[^=]+)(.*)$");
		Matcher m = null;
		while (ttype != StreamTokenizer.TT_EOF) {
			ttype = tokenizer.nextToken();
			String sval = "";
			switch (ttype) {
			case StreamTokenizer.TT_WORD: {
				sval = tokenizer.sval.replaceAll("\\\\\\\\", "\\\\");
				m = p.matcher(sval);
				if (m.find()) {
					key = m.group(1);
					val = m.group(2);
					// Each -env option gets its own key from the variable name: -env=PATH=/bin is
					// stored under -envPATH so several -env options can coexist.
					if (key.equals("-env") && val.matches("^=[^=]+=.*$")) {
						key = key + val.replaceFirst("^=([^=]+)=.*$", "$1");
					}
					args.put(key, val);
					// A bare "-key=" (value exactly "=") keeps the key so the next quoted token
					// becomes its value.
					if (val.length() != 1) {
						key = "";
					}
				}
				break;
			}
			case StreamTokenizer.TT_NUMBER: {
				sval = "" + tokenizer.nval;
				m = p.matcher(sval);
				if (m.find()) {
					key = m.group(1);
					val = m.group(2);
					if (key.equals("-env") && val.matches("^=[^=]+=.*$")) {
						key = key + val.replaceFirst("^=([^=]+)=.*$", "$1");
					}
					args.put(key, val);
					if (val.length() != 1) {
						key = "";
					}
				}
				break;
			}
			case '\"': {
				// Embedded quotes, unescaped by the tokenizer, are escaped again so writeOptions
				// can emit them.
				sval = tokenizer.sval.replaceAll("\"", "\\\\\"");
				if (key.length() > 0) {
					if (!key.equals("-exe")) {
						sval = "=" + sval;
					}
					if (key.equals("-env") && sval.matches("^=[^=]+=.*$")) {
						// The placeholder "=" stored under plain -env is dropped once the quoted
						// text supplies the variable name.
						args.remove(key);
						key = key + sval.replaceFirst("^=([^=]+)=.*$", "$1");
					}
					args.put(key, sval);
				} else {
					m = p.matcher(sval);
					if (m.find()) {
						key = m.group(1);
						val = m.group(2);
						if (key.equals("-env") && val.matches("^=[^=]+=.*$")) {
							key = key + val.replaceFirst("^=([^=]+)=.*$", "$1");
						}
						args.put(key, val);
					}
				}
				// A quoted token always consumes the pending key.
				key = "";
				break;
			}
			default: {
				break;
			}
			}
		}
		return args;
	}

	protected String writeOptions(final Map<String, String> options) {
		return writeOptions(options, enu4Quoting.NOQUOTES);
	}

	/**
	 * Rebuilds an option string from a parseOptions-style map, one trailing space per option; all
	 * -env... keys are written as -env. For -a "=x y": UNIX gives \"-a=x y\", WINDOWS or any value
	 * with a space gives -a="x y", and otherwise the output is -a=x. Values that do not start with
	 * "=" are appended directly after the key.
	 */
	protected String writeOptions(final Map<String, String> options, enu4Quoting quot) {
		StringBuilder sb = new StringBuilder();
		String val = "";
		boolean optionHasValue = true;
		for (String key : options.keySet()) {
			if (key == null) {
				continue;
			}
			val = options.get(key);
			if (val == null) {
				val = "";
			}
			optionHasValue = val.length() > 0 && val.startsWith("=");
			if (key.startsWith("-env")) {
				key = "-env";
			}
			if (optionHasValue && quot == enu4Quoting.UNIX) {
				// \"option=value\"
				sb.append("\\\"" + key + "=" + val.substring(1) + "\\\" ");
			} else if (optionHasValue && (val.indexOf(' ') > -1 || quot == enu4Quoting.WINDOWS)) {
				// option="value"
				sb.append(key + "=\"" + val.substring(1) + "\" ");
			} else {
				sb.append(key + val + " ");
			}
		}
		return sb.toString();
	}

	/**
	 * The 121-character rule lines are cut to 60 only where log applies the cut length.
	 */
	protected void writeHeader(String header) {
		log("");
		log(60, "+" + repeat('-', 120));
		log("|   " + header);
		log(60, "+" + repeat('-', 120));
	}

	/**
	 * Same as the two-argument form, with the platform separator then swapped for separatorChar.
	 */
	public String getRelativePath(String base, String target, char separatorChar) {
		return getRelativePath(base, target).replace(File.separatorChar, separatorChar);
	}

	/**
	 * Compares slash-split segments from the start to build the common prefix, then climbs out of
	 * the remaining base directories. The base counts as a directory if it exists as one, or if it
	 * does not exist and ends with a slash. For base /opt/app/conf/a.xml and target
	 * /opt/app/lib/x.jar, the common part is "/opt/app/" and the base is taken as a file, so
	 * 5-3-1=1 gives "../lib/x.jar". With no common first segment, the normalized target is
	 * returned.
	 */
	public String getRelativePath(String base, String target) {
		String normalizeBase = base.replace('\\', '/').replaceFirst("/$", "");
		String normalizeTarget = target.replace('\\', '/').replaceFirst("/$", "");
		String relative = normalizeTarget;
		String[] sBase = normalizeBase.split("/");
		String[] sTarget = normalizeTarget.split("/");
		StringBuffer common = new StringBuffer();
		int commonIndex;
		for (commonIndex = 0; (commonIndex < sTarget.length && commonIndex < sBase.length); commonIndex++) {
			if (sTarget[commonIndex].equals(sBase[commonIndex])) {
				common.append(sTarget[commonIndex] + "/");
			} else {
				break;
			}
		}
		if (commonIndex != 0) {
			StringBuffer sbRelative = new StringBuffer();
			boolean baseIsFile = true;
			File baseResource = new File(normalizeBase);
			if (baseResource.exists()) {
				baseIsFile = baseResource.isFile();
			} else if (base.replace('\\', '/').endsWith("/")) {
				baseIsFile = false;
			}
			if (sBase.length != commonIndex) {
				int numDirsUp = baseIsFile ? sBase.length - commonIndex - 1 : sBase.length - commonIndex;
				for (int i = 0; i < numDirsUp; i++) {
					sbRelative.append("../");
				}
			}
			sbRelative.append(relative.substring(Math.min(common.length(), relative.length())));
			relative = sbRelative.toString();
		}
		relative = relative.replace('/', File.separatorChar);
		return relative;
	}

	/**
	 * Returns null for an empty account or one ending in a backslash. ".\svc" or "\svc" is
	 * qualified with USERDOMAIN, or with hostname when that variable is unset, so "\svc" with
	 * domain HOST becomes "HOST\svc". A lookup failure is rethrown naming the possibly qualified
	 * account.
	 */
	public static UserPrincipal getWindowsAccount(String account, String hostname) throws IOException {
		try {
			if (account == null) {
				account = "";
			}
			account = account.trim();
			if (account.isEmpty() || account.endsWith("\\")) {
				return null;
			}
			UserPrincipalLookupService upls = FileSystems.getDefault().getUserPrincipalLookupService();
			UserPrincipal principal = null;
			if (account.startsWith(".\\") || account.startsWith("\\")) {
				String userDomainName = System.getenv("USERDOMAIN");
				if (userDomainName == null || userDomainName.isEmpty()) {
					userDomainName = hostname;
				}
				if (userDomainName != null && !userDomainName.isEmpty()) {
					account = userDomainName + "\\" + account.replaceFirst("^\\.?\\\\(.*)$", "$1");
					principal = upls.lookupPrincipalByName(account);
				} else {
					// Without a domain, the bare name is looked up; a result naming only a domain
					// (ending in "\") is combined with the account and looked up again.
					account = account.replaceFirst("^\\.?\\\\(.*)$", "$1");
					principal = upls.lookupPrincipalByName(account);
					if (principal.getName().endsWith("\\")) {
						principal = upls.lookupPrincipalByName(principal.getName() + account);
					}
				}
			} else {
				principal = upls.lookupPrincipalByName(account);
			}
			return principal;
		} catch (IOException e) {
			throw new IOException(String.format("Invalid account '%1$s'", account));
		}
	}

	/**
	 * A provider element with a non-Hikari value is removed, then each pool property is added or
	 * updated. A null result from addHibernateElement means unchanged, true means added and false
	 * means changed. The comment text goes only with the first property visited, and c3p0 elements
	 * are then removed. Returns true when no property was added or changed.
	 */
	public boolean addHikari(XmlInfo hibernateDom) throws XPathExpressionException {
		boolean nothingToDo = true;
		String comment = " Hikari Connection Pool ";
		Element elem = hibernateDom.getHibernateElement(poolProviderKey);
		if (elem != null) {
			if (!elem.getTextContent().equals(poolProviderHikariValue)) {
				Node parent = elem.getParentNode();
				parent.removeChild(elem);
			}
		}
		for (Map.Entry<String, String> entry : HIKARIPOOL.entrySet()) {
			Boolean b = hibernateDom.addHibernateElement(entry.getKey(), entry.getValue(), comment);
			comment = null;
			if (b != null) {
				nothingToDo = false;
				if (b) {
					log("property %1$s = %2$s added", entry.getKey(), entry.getValue());
				} else {
					log("property %1$s = %2$s changed", entry.getKey(), entry.getValue());
				}
			}
		}
		hibernateDom.deleteC3p0Elements();
		return nothingToDo;
	}

	/**
	 * Serializes with four-space indenting, then converts line breaks to the platform newline and
	 * every run of four spaces, including any inside text or attribute values, to a tab. The file
	 * is written in the document's declared encoding, or UTF-8 when it has none.
	 */
	public void writeXML(File target, Document domDocument) throws Exception {
		try {
			Source source = new DOMSource(domDocument);
			StringWriter writer = new StringWriter();
			Result result = new StreamResult(writer);
			TransformerFactory tFactory = TransformerFactory.newInstance();
			tFactory.setAttribute("indent-number", 4);
			Transformer tformer = tFactory.newTransformer();
			tformer.setOutputProperty(OutputKeys.INDENT, "yes");
			tformer.setOutputProperty(OutputKeys.METHOD, "xml");
			tformer.setOutputProperty(OutputKeys.ENCODING, domDocument.getXmlEncoding() != null ? domDocument.getXmlEncoding() : "UTF-8");
			tformer.transform(source, result);
			writer.close();
			String xml = writer.toString();
			xml = xml.replaceAll("\r?\n", newline).replaceAll("[ ]{4}", "\t");
			try (BufferedWriter out = new BufferedWriter(new FileWriter(target, Charset.forName(tformer.getOutputProperty(OutputKeys.ENCODING))))) {
				out.write(xml);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Writes return code 0 unconditionally, replacing any earlier result file.
	 */
	protected void createInstallResult() {
		updateInstallResult(0, true);
	}

	protected void updateInstallResult() {
		updateInstallResult(1);
	}

	protected void updateInstallResult(int returnCode) {
		updateInstallResult(returnCode, false);
	}

	/**
	 * Without force, an existing file is overwritten only for a code above zero, and a missing
	 * file is always created. So after log(Throwable) writes 1, a later updateInstallResult(0)
	 * leaves the failure in place. I/O errors are ignored.
	 */
	protected void updateInstallResult(int returnCode, boolean force) {
		try {
			Path installResultFile = Paths.get(idata.getVariable("LOGDIR_PATH"), "install-result.log");
			if (!force) {
				force = Files.exists(installResultFile) && returnCode > 0;
			}
			if (!force) {
				force = !Files.exists(installResultFile);
			}
			if (force) {
				List<String> installLogLines = new ArrayList<String>();
				installLogLines.add("return_code = " + returnCode);
				File processPanelLogFile = (File) idata.getAttribute("processPanelLogFile");
				if (processPanelLogFile != null) {
					installLogLines.add("install_log = " + processPanelLogFile.getName());
				}
				Files.write(installResultFile, installLogLines);
			}
		} catch (IOException e) {
		}
	}
}
