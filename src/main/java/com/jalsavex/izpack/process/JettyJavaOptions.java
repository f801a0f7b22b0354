/*
 * Reads the JVM options of an installed Jetty service so they can be shown or reused. On Windows
 * they come from the Procrun registry values for the service, and elsewhere from the JAVA_OPTIONS
 * line printed by "jetty.sh status". Heap and stack sizes go into their own fields, some path,
 * encoding and timezone -D properties are dropped, and every other option is added to a set. Call
 * read() first; the getters then return the parsed value or fall back to a default.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.util.WindowsRegistry;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*==================================================================
 * Helper Class
 * ProcessHelper	 
 *   |
 *   +-- JettyJavaOptions
 *==================================================================*/

public class JettyJavaOptions extends ProcessHelper{

	/**
	 * Matched case-sensitively with startsWith; a matching option feeds its own size field instead
	 * of the options set.
	 */
	private static final String XMX = "-Xmx";
	private static final String XMS = "-Xms";
	private static final String XSS = "-Xss";
	
	/**
	 * Being a HashSet, it keeps no order and collapses duplicate option strings.
	 */
	private Set<String> options = new HashSet<>();
	/**
	 * Values parsed from the start script are in megabytes for Xms and Xmx and in kilobytes for
	 * Xss; registry values are stored as read. Each stays null until a value is found.
	 */
	private Integer optionXms = null;
	private Integer optionXmx = null;
	private Integer optionXss = null;
	  
	public JettyJavaOptions(InstallData idata) {
		this.idata = idata;
	}
	
	/**
	 * Null and 0 both count as unset, and then only the digits of the default are returned, so
	 * "512m" gives "512" and null gives "". The Xmx and Xss getters follow the same rule.
	 */
	public String getOptionXms(String _default) {
		if (optionXms == null || optionXms == 0) {
			if (_default == null) {
				return "";
			}
			return _default.replaceAll("\\D","");
		}
		return optionXms.toString();
	}

	public String getOptionXmx(String _default) {
		if (optionXmx == null || optionXmx == 0) {
			if (_default == null) {
				return "";
			}
			return _default.replaceAll("\\D","");
		}
		return optionXmx.toString();
	}

	public String getOptionXss(String _default) {
		if (optionXss == null || optionXss == 0) {
			if (_default == null) {
				return "";
			}
			return _default.replaceAll("\\D","");
		}
		return optionXss.toString();
	}

	public Set<String> getOptions() {
		return options;
	}	

	public void setOptions(Set<String> options) {
		this.options = options;
	}	
	
	/**
	 * Joins the options with single spaces in set order and gives "" for an empty set.
	 */
	public String getOptionsString() {
		String opt = "";
		for(String o : options) {
			opt = opt + " " + o;
		}
		return opt.trim();
	}	

	/**
	 * Fills the fields; on Windows the service name comes from the jettyServiceName variable.
	 */
	public void read() {
		if (OsVersion.IS_WINDOWS) {
			readOptionsOnWindows(idata.getVariable("jettyServiceName"));
		}
		else {
			readOptionsOnUnix(idata.getInstallPath() + "/jetty/bin/jetty.sh");
		}
	}
	
	private void readOptionsOnUnix(final String startscript) {
		String javaOptions = null;
				
		// If the script is missing or not executable, javaOptions stays null and
		// readJavaOptionsString leaves everything unchanged.
		if (Files.isExecutable(Paths.get(startscript))) {
			try {
				SOSCommandResult pr = SOSShell.executeCommand(new String[] { startscript, "status" });
				if (pr.getExitCode() == 0 && !pr.getStdOut().trim().isEmpty()) {
					
					BufferedReader in = new BufferedReader(new StringReader(pr.getStdOut().trim()));
					
					String line = "";
					// For "JAVA_OPTIONS = -Xmx1g -Da=b" the group is "-Xmx1g -Da=b"; the loop
					// stops at the first matching line.
					Pattern p = Pattern.compile("^\\s*JAVA_OPTIONS\\s*=\\s*(.*)$");
					Matcher m = null;
					while ((line = in.readLine ()) != null) {
						line = line.trim();
						m = p.matcher(line);
						if (m.find()) { 
							javaOptions = m.group(1).trim();
						}
						if(javaOptions != null) break;
					}
					try {in.close();} catch (Exception e) {}
				}
			} catch (Throwable e) {
	        	System.out.println(e.toString());
			}
		}
		readJavaOptionsString(javaOptions);
	}

	private void readOptionsOnWindows(String jettyServiceName) {
		try {
			if (jettyServiceName == null  || jettyServiceName.isEmpty()) {
				// An empty name falls back to "joc", so the key ends in "sos_joc".
				jettyServiceName = "joc";
			}
			WindowsRegistry winReg = new WindowsRegistry();
			String key32 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\sos_" + jettyServiceName;
			String key64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\sos_" + jettyServiceName;
			String keyOptions = "\\Parameters\\Java";
			String key = null;
			String[] opts = null;
			
			Long dWord = null;
			// The first key is checked before the WOW6432Node key; if neither exists, nothing is
			// read.
			if (winReg.keyExist(key32)) {
				key = key32+keyOptions;
			}
			else if (winReg.keyExist(key64)) {
				key = key64+keyOptions;
			}
			
			if (key != null) {
				opts = winReg.readMultiString(key,"Options");
				if (opts != null) {
					for(int i=0;i < opts.length;i++) {
						if (opts[i].matches("^-D(jetty\\.home|jetty\\.base|user\\.dir|java\\.io\\.tmpdir|file\\.encoding|user\\.timezone)=.*$")) {
							continue; //Don't care about that options
						}
						options.add(opts[i]);
					}
				}
				
				dWord = winReg.readDWord(key, "JvmMx");
				if (dWord != null) {
					// Zero or negative values leave the field null, so the getters use their
					// defaults.
					if(dWord > 0) {
						optionXmx = dWord.intValue();
					}
					dWord = null;
				}

				dWord = winReg.readDWord(key, "JvmMs");
				if (dWord != null) {
					if(dWord > 0) {
						optionXms = dWord.intValue();
					}
					dWord = null;
				}

				dWord = winReg.readDWord(key, "JvmSs");
				if (dWord != null) {
					if(dWord > 0) {
						optionXss = dWord.intValue();
					}
					dWord = null;
				}
			}
		}
		catch (Exception e) {
        	System.out.println(e.toString());
		}
	}
	
	public void readJavaOptionsString(final String javaOptions) {
		if (javaOptions != null) {
			String inp = javaOptions;
			// Breaks only before a space followed by -D or -X, so "-Xmx512m -Da=x y -Xss1m"
			// becomes "-Xmx512m", "-Da=x y" and "-Xss1m".
			inp = inp.replaceAll(" (-[DX])","\n$1");
			String[] opts = inp.split("\n");
			for(int i=0;i < opts.length;i++) {
				if (opts[i].matches("^-D(jetty\\.logging\\.dir|jetty\\.home|jetty\\.base|user\\.dir|java\\.io\\.tmpdir|file\\.encoding|user\\.timezone)=.*$")) {
					continue; //Don't care about that options
				}
				if (opts[i].startsWith(XMX)) {
					optionXmx = getXValue(opts[i],"m");
				}
				else if (opts[i].startsWith(XMS)) {
					optionXms = getXValue(opts[i],"m");
				}
				else if (opts[i].startsWith(XSS)) {
					optionXss = getXValue(opts[i],"k");
				}
				else {
					options.add(opts[i]);
				}
			}
		}
	}
	
	private Integer getXValue(String xOpt, String unit) {
		Integer optVal = null;
		// The option must end in a single unit character after the digits. For example, "-Xmx2g"
		// with unit "m" gives 2*1024 = 2048, and "-Xss512k" with unit "k" gives 512. Without a
		// match the result is null.
		if (xOpt.matches("^-X(mx|ms|ss)\\d+.$")) {
			String xVal = xOpt.replaceAll("\\D","");
			String xUnit = xOpt.substring(xOpt.length()-1);
			
			if (!xVal.isEmpty()) {
				optVal = Integer.valueOf(xVal);
				
				switch(xUnit.toLowerCase()) {
					case "b":
						if ("m".equals(unit)) {
							optVal = optVal / (1024*1024);
						}
						else if("k".equals(unit)) {
							optVal = optVal / (1024);
						}
						break;
					case "k":
						if ("m".equals(unit)) {
							optVal = optVal/(1024);
						}
						break;
					case "m":
						if ("k".equals(unit)) {
							optVal = optVal*(1024);
						}
						break;
					case "g":
						if ("m".equals(unit)) {
							optVal = optVal*(1024);
						}
						else if ("k".equals(unit)) {
							optVal = optVal*(1024*1024);
						}
						break;
					// A final digit is treated as bytes, so "-Xmx1024" becomes 1024/1048576 = 0,
					// and the getter then falls back to its default.
					default:
						if ("m".equals(unit)) {
							optVal = optVal / (1024*1024);
						}
						else if("k".equals(unit)) {
							optVal = optVal / (1024);
						}
						break;
				}
			}
		}
		
		return optVal;
	}

	@Override
	public boolean run(String[] args) throws Exception {
		return true;
	}
}
