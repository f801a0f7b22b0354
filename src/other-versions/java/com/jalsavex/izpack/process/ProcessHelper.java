/*
 * Base class for installer process steps run by the IzPack process panel: the three-argument run
 * stores the install data and UI handler, then calls the subclass's run(args). The helpers share
 * those two fields. The log methods write to the process panel log file, to the UI handler and, in
 * interactive installs, to standard output, while log(Throwable) also records a failed install
 * result. Other helpers parse and write Java option strings, compute relative paths, resolve
 * Windows accounts, switch a Hibernate configuration to the Hikari pool and write DOM documents to
 * disk. idata-dependent helpers work only after the three-argument run has been called.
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
	 * Null until the three-argument run sets it; encodeInstallPath and updateInstallResult
	 * dereference it.
	 */
	public InstallData idata = null;
	protected AbstractUIProcessHandler handler = null;
	protected String newline = System.getProperty("line.separator");
	/**
	 * When false, log output goes only to the log file.
	 */
	protected boolean verbose = true;
	protected long timeout = 30;
	protected long cntProgress = 0;
	protected boolean ok = true;
	/**
	 * Properties that addHikari writes into the Hibernate configuration; HashMap iteration decides
	 * which entry is written first.
	 */
	private static final Map<String, String> HIKARIPOOL = new HashMap<String, String>();
	private static final String poolProviderKey = "connection.provider_class";
	private static final String poolProviderHikariValue = "org.hibernate.hikaricp.internal.HikariCPConnectionProvider";
		
	static {
		HIKARIPOOL.put(poolProviderKey, poolProviderHikariValue);
		HIKARIPOOL.put("hikari.maximumPoolSize", "10");
	}

    /**
     * Holds the result of an external command; null output streams are stored as empty strings.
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
            return String.format("exit:[%d]%nstdout:%s%nstderr:%s", this.exitValue, this.stdout, this.stderr);
        }
    }
    
    protected enum enu4Quoting {
        NOQUOTES,
        WINDOWS,
        UNIX
    }

    /**
     * Entry point used by the process panel; subclasses implement only run(args).
     */
    public boolean run(AbstractUIProcessHandler handler, InstallData idata, String[] args) throws Exception {

        this.idata = idata;
        this.handler = handler;

        return run(args);  
    }
    
    public abstract boolean run(String[] args) throws Exception;

    /**
     * repeat('-', 3) gives "---"; a count of zero or less gives "".
     */
    protected String repeat(char c, int count) {
        String s = "";
        for (int i=0; i < count; i++) {
            s = s + c;
        }
        return s;
    }
    
    protected void log(String msg, Object... args) {
        log(-1, msg, args);
    }

    /**
     * A length above -1 cuts the text shown to the handler in automated installs and on the
     * console in interactive installs, while the log file always gets the full message. If
     * String.format fails, for example on a stray percent sign, the unformatted text is used.
     */
    protected void log(int length, String msg, Object... args) {
        String message = msg;
        
        if (verbose) {
            if (msg != null) {
                try {
                    message = String.format(message, args);
                } catch (Exception e) {
                    message = msg;
                }
                
                if (ProcessPanelWorker.getLogfile() != null) {
                    ProcessPanelWorker.getLogfile().println(message);
                }
                if (this.handler != null) {
                    if (Install.isAutomatedInstallation && length > -1) {
                        message = message.substring(0, length);
                    }
                    this.handler.logOutput(message, false);
                }
                if (!Install.isAutomatedInstallation) {
                    if (length > -1) {
                            message = message.substring(0, length);
                    }
                    System.out.println(message);
                }             
            }
        } else {
            // In non-verbose mode the length argument is ignored.
            logOnlyToLogFile(msg, args);
        }
    }
    
    protected void logOnlyToLogFile(String msg, Object... args) {
        String message = msg;

        if (msg != null) {
            try {
                message = String.format(message, args);
            } catch (Exception e) {
                message = msg;
            }

            if (ProcessPanelWorker.getLogfile() != null) {
                ProcessPanelWorker.getLogfile().println(message);
            }
        }
    }

    /**
     * Records return code 1 before anything else. An exception with a null message is reported as
     * "unknown error", and the full stack trace goes only to the log file.
     */
    protected void log(Throwable e) {
        updateInstallResult();
        String err = e.getMessage() != null ? e.toString() :"unknown error";
        Install.setInstallError(err);
        
        if (ProcessPanelWorker.getLogfile() != null) {
            StringWriter sw = null;
            PrintWriter pw  = null;
            try {
                sw = new StringWriter();
                pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                ProcessPanelWorker.getLogfile().println(sw.toString());
            } catch (Exception ex) {
                ProcessPanelWorker.getLogfile().println(err);
            } finally {
                try {
                    if (pw != null) {
                        pw.close();
                    }
                    if (sw != null) {
                        sw.close();
                    }
                } catch (IOException ex) {
                    // nothing to do
                }
            }
        }
        if (this.handler != null) {
            this.handler.logOutput(err, true);
        }
        if (!Install.isAutomatedInstallation) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Checks run in order: a file at the path raises IOException, a missing directory is created
     * with its parents, and an existing unwritable directory is made writable.
     */
    protected void mkdir(File directory) throws IOException, SecurityException {
        if (directory.exists() && directory.isFile()) {
            throw new IOException(String.format("The target directory %1$s is already a file", directory.getAbsolutePath()));
        } else if (!directory.exists() && !directory.mkdirs()) {
            throw new SecurityException(String.format("Permission denied to create the directory %1$s", directory.getAbsolutePath()));
        } else if (!directory.canWrite() && !directory.setWritable(true)) {
            throw new SecurityException(String.format("Permission denied to set the directory %1$s writable", directory.getAbsolutePath()));
        }
    }

    /**
     * Returns defaultValue unless URL-encoding changes the path. "C:\Program Files\App" becomes
     * "C:/Program Files/App", and URLEncoder gives "C%3A%2FProgram+Files%2FApp". The replacements
     * restore "C:/Program Files/App", which equals the input, so defaultValue is returned. A
     * non-ASCII character would stay percent-encoded and make the encoded form the result.
     */
    protected String encodeInstallPath(String defaultValue) {
        String encodedInstallPath = defaultValue;
        String installPath = this.idata.getInstallPath();
        
        installPath = installPath.replace('\\', '/');
        
        try {
            String encoded;
            // url-encode but keep slashes, blanks and the drive colon readable
            encoded = URLEncoder.encode(installPath, "UTF-8")
                    .replaceAll("%2F","/")
                    .replaceAll("\\+", " ")
                    .replaceFirst("^([a-zA-Z])%3A","$1:");
            if (!encoded.equals(installPath)) {
                encodedInstallPath = encoded;
            }
        } catch (UnsupportedEncodingException ue) {
            // nothing to do
        }
        return encodedInstallPath;
    }
    
    
    /*
     *    parses a String with java options and returns a LinkedHashMap with options as key and values.
     * 
     *    Option names must start with '-', values are separated by '='.
     *    Values can be:
     *          - whole words
     *          - "double quoted" character strings, including escaped double quotes (\")
     * */

	protected LinkedHashMap<String, String> parseOptions(String opts) throws IOException {
		if (opts == null) {
			opts = "";
		}
		// StreamTokenizer treats backslashes in quoted strings as escapes, so they are doubled
		// here to survive. Backslashes before a double quote stay single so \" remains an escaped
		// quote. Inside unquoted words the doubling is undone at the word branch.
		opts = opts.trim().replaceAll("\\\\(?![\"])","\\\\\\\\");  // preserve all backslashes except in escaped double quotes
		opts = opts.replaceAll("\\p{Blank}", " ");   // replace tabs with blanks

		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(opts));
		tokenizer.resetSyntax(); 
		// Every printable character is a word char, control characters and space separate tokens,
		// and a double quote delimits a quoted string.
		tokenizer.wordChars(33, 255); // define word chars: ASCII 33 - 255
		tokenizer.whitespaceChars(0, 32);  // define white space: ASCII 0 - 32
		tokenizer.quoteChar(34);  // define double quote for token delimiters
		tokenizer.slashStarComments(false);
		tokenizer.slashSlashComments(false);
		
		int ttype = 0;  // token type
		String key = "";
		String val = "";
		LinkedHashMap<String, String> args = new LinkedHashMap<String, String>();
		Pattern p = Pattern.compile("^(-[^=]+)(.*)$");
		Matcher m = null;
        String sval = "";

		// Example: -Xmx1g -Dfoo="a b" yields {-Xmx1g: "", -Dfoo: "=a b"}. The quote ends the word
		// "-Dfoo=", whose bare '=' keeps the key for the quoted value that follows.
		while (ttype != StreamTokenizer.TT_EOF) {
			ttype = tokenizer.nextToken();
			sval = "";  // reset sval
			switch (ttype) {
			case StreamTokenizer.TT_EOF:
				break;
			case StreamTokenizer.TT_EOL:
				break;
			// Falls through so that a number token is handled like a word.
			case StreamTokenizer.TT_NUMBER: // we do not expect numbers
				sval = tokenizer.nval + "";  // convert to string
				// ignore break here
			case StreamTokenizer.TT_WORD:
				if (ttype == StreamTokenizer.TT_WORD) {
					sval = tokenizer.sval.replaceAll("\\\\\\\\", "\\\\");  // restore the preserved backslashes
				}
				m = p.matcher(sval);
				// Words that don't start with '-' are not stored.
				if (m.find()) {  // if sval is an option name we pick the name and prepare value
					key = m.group(1);
					val = m.group(2);
					
					// Example: -env=PATH=/bin is stored under "-envPATH" with value "=PATH=/bin",
					// so several -env options don't overwrite each other.
					if (key.equals("-env") && val.matches("^=[^=]+=.*$")) {  // -env=NAME=value gets the key -envNAME
                        key = key + val.replaceFirst("^=([^=]+)=.*$", "$1");
                    }
					
					args.put(key, val);
					if (val.length() != 1) {  // only if the value is a bare '=', we preserve the key for defining a value in the next loop
						key = "";
					}
				}
				break;
			case '"':
				sval = tokenizer.sval.replaceAll("\"", "\\\\\"");  // escape double quotes inside the quoted string
				if (key.length() > 0) {  // in this case sval is a value for a preceding option name
					// A -exe value is stored without the leading '=', so writeOptions appends it
					// directly after the key.
					if (!key.equals("-exe")) {
                        sval = "=" + sval;
                    }
					// The placeholder entry stored under plain "-env" is removed and replaced by
					// "-envNAME".
					if (key.equals("-env") && sval.matches("^=[^=]+=.*$")) {  // -env="NAME=value" gets the key -envNAME
						args.remove(key);
						key = key + sval.replaceFirst("^=([^=]+)=.*$", "$1");
                    }
					args.put(key, sval);
				} else {  // in this case sval is an option name provided in quotes
					m = p.matcher(sval);
					if (m.find()) {  // if sval is an option name we pick the name and prepare value
						key = m.group(1);
						val = m.group(2);
						if (key.equals("-env") && val.matches("^=[^=]+=.*$")) {  // -env=NAME=value gets the key -envNAME
	                        key = key + val.replaceFirst("^=([^=]+)=.*$", "$1");
	                    }
						args.put(key, val);
					}
				}
				// Clearing the key keeps a later quoted string from being attached to the same
				// option.
				key = "";
				
				break;
			default:
				break;
			}
		}
		return args;
	}
	
	protected String writeOptions(Map<String, String> args) {
		return writeOptions(args, enu4Quoting.NOQUOTES);
	}

	/**
	 * 
	 * @param args
	 * @param quot
	 * @return String
	 * 
	 * writes options as parsed by parseOptions, values are double quoted depending on quot
	 * 
	 */
	protected String writeOptions(Map<String, String> args, enu4Quoting quot) {

		StringBuilder sb = new StringBuilder();
		String val = "";
		boolean optionHasValue = true;

		for (String key : args.keySet()) {
			if (key == null) {
                continue;
            }
			val = args.get(key);
			if (val == null) {
                val = "";
            }

			// Only a value starting with '=' counts as key=value; anything else, such as "" for
			// -Xmx1g, is appended verbatim after the key.
			optionHasValue = val.length() > 0 && val.startsWith("=");
			// -envNAME keys are written back as -env, and the value still carries NAME=value.
			if (key.startsWith("-env")) {
			    key = "-env";  // ignore variable name suffix
			}
                        
			// For {-Dfoo: "=a b"}, UNIX gives \"-Dfoo=a b\", while WINDOWS, or NOQUOTES with a
			// blank in the value, gives -Dfoo="a b". Every option is followed by a space.
			if (optionHasValue && quot == enu4Quoting.UNIX) {  // have the whole option in escaped double quotes
				sb.append("\\\"" + key + "=" + val.substring(1) + "\\\" ");
			} else if (optionHasValue && (val.indexOf(' ') > -1 || quot == enu4Quoting.WINDOWS)) {  // have double quotes if value contains blanks or in user request
				sb.append(key + "=\"" + val.substring(1) + "\" ");
			} else {
				sb.append(key + val + " ");
			}
		}
		return sb.toString();

	}
	
	/**
	 * The separator lines are 121 characters long but are cut to 60 wherever log truncates.
	 */
	protected void writeHeader(String task) {
	    log("");
	    log(60, "+" + repeat('-', 120));
	    log("|   " + task);
	    log(60, "+" + repeat('-', 120));
	}
	  
	/**
	 * Returns the result of the two-argument form with the platform separator replaced by
	 * separatorChar.
	 */
	public String getRelativePath (String base, String target, char separatorChar) {
	    return getRelativePath(base, target).replace(File.separatorChar, separatorChar);
	}
	 
	/**
	 * Example: base "/opt/app/conf" as a directory and target "/opt/app/lib/x.jar" share
	 * "/opt/app/", giving "../lib/x.jar". If the base is taken as a file, no "../" is added and
	 * the result is "lib/x.jar". Separators are converted to the platform's at the end.
	 */
	public String getRelativePath (String base, String target) {
	    String normalizeBase = base.replace('\\','/').replaceFirst("/$","");
	    String normalizeTarget = target.replace('\\','/').replaceFirst("/$","");
	    String relative = normalizeTarget;
	    String[] sBase = normalizeBase.split("/");
	    String[] sTarget = normalizeTarget.split("/");
	    StringBuffer common = new StringBuffer();
	   
	    int commonIndex = 0;
	    while ((commonIndex < sTarget.length) 
                && (commonIndex < sBase.length)
                && sTarget[commonIndex].equals(sBase[commonIndex])) {
	        common.append(sTarget[commonIndex] + "/");
	        commonIndex++;
	    }
	   
	    // When not even the first segment matches, e.g. different drive letters, the target is
	    // returned with only its separators changed.
	    if (commonIndex != 0) {
	        StringBuffer sbRelative = new StringBuffer();
	       
	        int numDirsUp;
	        // A base path that doesn't exist counts as a file unless the original string ends with
	        // a slash.
	        boolean baseIsFile = true;
	        
	        File baseResource = new File(normalizeBase);
	        if (baseResource.exists()) {
	            baseIsFile = baseResource.isFile();
	        } else if (base.replace('\\','/').endsWith("/")) {
	            baseIsFile = false;
	        }
	       
	       
            if (sBase.length != commonIndex) {
                numDirsUp = baseIsFile ? (sBase.length - commonIndex) - 1 : sBase.length - commonIndex;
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
	 * Null, blank or backslash-terminated names return null. A name with a ".\" or "\" prefix is
	 * looked up without the prefix. If the resolved principal name ends with a backslash, the
	 * lookup is repeated as "prefix\name", using the part before the first backslash. Lookup
	 * failures are rethrown naming the account.
	 */
	public static UserPrincipal getWindowsAccount(String accountName) throws IOException {
	    try {
	        if (accountName == null) {
	            accountName = "";
	        }
	        accountName = accountName.trim();
	        
	        if (accountName.isEmpty() || accountName.endsWith("\\")) {
	            return null;
	        }
	        
	        UserPrincipalLookupService upls = FileSystems.getDefault().getUserPrincipalLookupService();
	        UserPrincipal principal = null;
	        
            if (accountName.startsWith(".\\") || accountName.startsWith("\\")) {
                accountName = accountName.replaceFirst("^\\.?\\\\(.*)$", "$1");
                principal = upls.lookupPrincipalByName(accountName);
                if (principal.getName().endsWith("\\")) {
                    String principalDomain = principal.getName().replaceFirst("^([^\\\\]*)\\\\.*$","$1");
                    principal = upls.lookupPrincipalByName(principalDomain + "\\" + accountName);
                }
            } else {
                principal = upls.lookupPrincipalByName(accountName);
            }
            
            return principal;
	    } catch (IOException e) {
	        throw new IOException(String.format("Invalid account '%1$s'", accountName));
	    }
	}
	
	/**
	 * An existing provider element with another value is removed before the pool properties are
	 * added. Per the log text, addHibernateElement returns null for no change, true for added and
	 * false for changed. Only the first property gets the comment. c3p0 elements are deleted in
	 * every case. Returns true only if no property was added or changed.
	 */
	public boolean addHikari(XmlInfo domXml) throws XPathExpressionException {
	    boolean nothingToDo = true;
	    
	    String comment = " Hikari Connection Pool ";
	    
	    Element elem = domXml.getHibernateElement(poolProviderKey);
	    if (elem != null && !elem.getTextContent().equals(poolProviderHikariValue)) {
	        Node parent = elem.getParentNode();
	        parent.removeChild(elem);
	    }

	    for (Map.Entry<String, String> entry : HIKARIPOOL.entrySet()) {
	        Boolean b = domXml.addHibernateElement(entry.getKey(), entry.getValue(), comment);
	        comment = null;
            if (b != null) {
                nothingToDo = false;
                if (b) {
                    log ("property %1$s = %2$s added", entry.getKey(), entry.getValue());
                } else {
                    log ("property %1$s = %2$s changed", entry.getKey(), entry.getValue());
                }
            }
        }
	    domXml.deleteC3p0Elements();
	    return nothingToDo;
	}

	/**
	 * Serializes with four-space indentation, then converts line endings to the platform newline
	 * and every run of four spaces to a tab, also inside text content. The encoding comes from the
	 * document's XML declaration and is used for both the transformer and the file writer.
	 */
	public void writeXML(File target, Document domDocument) throws Exception {
	    try {
            Source source = new DOMSource(domDocument);
            StringWriter writer = new StringWriter();
            Result result = new StreamResult(writer);
            Transformer  tformer = TransformerFactory.newInstance().newTransformer();
            tformer.setOutputProperty(OutputKeys.INDENT, "yes");
            tformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            tformer.setOutputProperty(OutputKeys.METHOD, "xml");
            tformer.setOutputProperty(OutputKeys.ENCODING, domDocument.getXmlEncoding());
            tformer.transform(source, result);
            writer.close();
            String xml = writer.toString();
            xml = xml.replaceAll("\r?\n", this.newline).replaceAll("[ ]{4}","\t");
            try (BufferedWriter out = new BufferedWriter(new FileWriter(target, Charset.forName(tformer.getOutputProperty(OutputKeys.ENCODING))))) {
                out.write(xml);
            }
	    } catch (Exception e) {
	        throw e;
	    }
	}
	
	/**
	 * Forces return code 0 at the start, overwriting any earlier install-result.log.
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
	 * Without force, the file is written only when it is missing or when returnCode is above 0. So
	 * updateInstallResult(0) leaves an existing "return_code = 1" in place. IO errors are ignored.
	 */
	protected void updateInstallResult(int returnCode, boolean force) {
	    try {
	        Path installResultFile = Paths.get(this.idata.getVariable("LOGDIR_PATH"), "install-result.log");
	        if (!force) {
	            force = (Files.exists(installResultFile) && returnCode > 0);
	        }
	        if (!force) {
	            force = !Files.exists(installResultFile);
	        }
	        
	        if (force) {
	            List<String> installLogLines = new ArrayList<String>();
                installLogLines.add("return_code = " + returnCode);
                
                File processPanelLogFile = (File)this.idata.getAttribute("processPanelLogFile");
                if (processPanelLogFile != null) {
                    // Only the log file's name is recorded, not its path.
                    installLogLines.add("install_log = " + processPanelLogFile.getName());
                }
                Files.write(installResultFile, installLogLines);
	        }
        } catch (IOException e) {
            // nothing to do
        }
    }
}
