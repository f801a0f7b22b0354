/*
 * Merges a user's existing custom.js into the newly shipped template. The template's lines are
 * written out in order, each setting taking the old file's value where it differs, and
 * user-defined entries are copied over beneath their placeholder lines. getConfigSubDir picks the
 * config/operations_gui folder, copying the file there from config/html when only the older
 * location has it. process keeps a normalized copy of the old settings and removes each entry once
 * it is carried over. If anything is left at the end, it throws and the file is not rewritten.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigureCustomJs extends ProcessConfigFileHelper {

    @Override
    protected String getConfigDir() {
        return idata.getVariable("APPDATA_PATH");
    }

    @Override
    protected String getConfigFilename() {
        return "custom.js";
    }

    @Override
    protected String getConfigSubDir() {
        // Always returns the operations_gui path. The copy from the html folder is tried only when
        // the new file is missing, and a failed copy is ignored.
        String configSubDir = new StringBuilder("config").append(File.separator).append("operations_gui").toString();
        String configOldSubDir = new StringBuilder("config").append(File.separator).append("html").toString();
        File configFile = new File(new StringBuilder(String.valueOf(getConfigDir())).append(File.separator).append(configSubDir).append(File.separator).append(getConfigFilename()).toString());
        File configOldFile = new File(new StringBuilder(String.valueOf(getConfigDir())).append(File.separator).append(configOldSubDir).append(File.separator).append(getConfigFilename()).toString());
        if(configFile.exists()) {
            return configSubDir;
        } else if(configOldFile.canRead()) {
            try {
                SOSFile.copyFile(configOldFile, configFile);
            } catch (Exception e) {
            }
        }
        return configSubDir;
    }
    
	@Override
	protected void process(File customJs, File customTmpJs) throws Exception {
		ArrayList<String> userVariables = new ArrayList<String>();
		ArrayList<String> skipVariables = new ArrayList<String>();
		skipVariables.add("_description_lang");
		skipVariables.add("_update_incl_hot_folders");
		skipVariables.add("_checkbox_states.show_order_jobs_checkbox");
		ArrayList<String> setupConstants = new ArrayList<String>();
		if(!installMode.equals("update")) { // set the default language only when not updating
			setupConstants.add("_sos_lang");
		}

		// oldContent stays untouched so user entries can be copied verbatim, while current is the
		// normalized copy that shrinks as entries are consumed.
		String oldContent = removeComments(new BufferedReader(new FileReader(customJs)));
		BufferedReader in = new BufferedReader(new FileReader(customTmpJs));
		StringWriter writer = new StringWriter();
		String line = "";
		String value = "";
		String key = "";

		String current = normalize(oldContent);

		// Group 1 is the key with an optional .member, ['member'] or ["member"] suffix; group 2 is
		// the value up to the first semicolon.
		Pattern entryPattern = getEntryPattern("(_[a-z_]+(?:\\.\\S+|\\s*\\[\\s*'.+?'\\s*\\]|\\s*\\[\\s*\".+?\"\\s*\\])?)");
		Matcher lineMatcher = null;
		Matcher entryMatcher = null;
		while((line = in.readLine()) != null) {
			lineMatcher = entryPattern.matcher(line); //-- zeilen die einen js-Wert (key = "value";) setzen
			if(lineMatcher.find()) {
				if(!line.trim().startsWith("*")) {
						entryMatcher = getEntryPattern(Pattern.quote(lineMatcher.group(1))).matcher(current);
						value = lineMatcher.group(2);
						// The last old match whose value differs from the template's wins; if
						// every old value matches, the template value stays.
						while(entryMatcher.find()) {
							if(!normalizeValue(value).equals(normalizeValue(entryMatcher.group(1)))) {
								value = entryMatcher.group(1);
							}
						}
						// An old 'en' for _sos_lang, where the template offers '', is kept and
						// reported as unchanged.
						if(lineMatcher.group(1).equals("_sos_lang") && normalizeValue(value).equals(normalizeValue("'en'")) && normalizeValue(lineMatcher.group(2)).equals(normalizeValue("''"))) {
							logOnlyToLogFile("... %1$s=%2$s unchanged", lineMatcher.group(1), value);
						} else if(normalizeValue(value).equals(normalizeValue(lineMatcher.group(2)))) {
							logOnlyToLogFile("... %1$s=%2$s unchanged",lineMatcher.group(1),maskPasswordForLog(lineMatcher.group(1),value));
						} else if(setupConstants.contains(lineMatcher.group(1))){
							value = lineMatcher.group(2);
							log("... %1$s=%2$s updated",lineMatcher.group(1),maskPasswordForLog(lineMatcher.group(1),value));
						} else {
							log("... %1$s=%2$s assumed",lineMatcher.group(1),maskPasswordForLog(lineMatcher.group(1),value));
						}
						// Only the value span is replaced, so the template line's spacing and
						// trailing text are kept.
						line = line.substring(0,lineMatcher.start(2)) + value + line.substring(lineMatcher.end(2));

						// Removes the consumed key from current so it is not reported as a
						// leftover.
						current = entryMatcher.replaceAll("");
				} else { // *_foo_custom.x=y;
					// Keeps only the base name, so "_foo_custom.x" becomes "_foo_custom".
					key = lineMatcher.group(1).replaceFirst("^(_[a-z_]+).*$","$1");
					if(!userVariables.contains(key)) {
						userVariables.add(key);
					}
				}
			}
			// Pending user variables are flushed at the next blank line. All old entries under
			// each base name are written before that blank line and dropped from current.
			if(line.trim().length()==0 && userVariables.size()>0) {
				for(String userVariable: userVariables) {
					entryMatcher = getEntryPattern( "(" + userVariable + "(?:\\.\\S+|\\s*\\[\\s*'.+?'\\s*\\]|\\s*\\[\\s*\".+?\"\\s*\\])?)" ).matcher(oldContent);
					while(entryMatcher.find()) {
						log("... %1$s=%2$s assumed",entryMatcher.group(1),maskPasswordForLog(entryMatcher.group(1),entryMatcher.group(2)));
						writer.append(entryMatcher.group(0)+newline);
					}
					current = getEntryPattern( userVariable+"(?:\\.[^=]+)" ).matcher(current).replaceAll("");
				}
				userVariables.clear();
			}
			writer.append(line+newline);
		}
		in.close();
		// Flushes user variables still pending when the template ends without a blank line.
		if(userVariables.size()>0) {
			for(String userVariable: userVariables) {
				entryMatcher = getEntryPattern( "(" + userVariable + "(?:\\.\\S+|\\s*\\[\\s*'.+?'\\s*\\]|\\s*\\[\\s*\".+?\"\\s*\\])?)" ).matcher(oldContent);
				while(entryMatcher.find()) {
					log("... %1$s=%2$s assumed",entryMatcher.group(1),maskPasswordForLog(entryMatcher.group(1),entryMatcher.group(2)));
					writer.append(entryMatcher.group(0)+newline);
				}
				current = getEntryPattern( userVariable+"(?:\\.[^=]+)" ).matcher(current).replaceAll("");
			}
			userVariables.clear();
		}
		
		for(String skipVariable: skipVariables) {
			entryMatcher = getEntryPattern( Pattern.quote(skipVariable) ).matcher(current);
			current = entryMatcher.replaceAll("");
		}
		
		current = current.replaceAll("(?<=\\r*\\n)\\s*","").trim();
		// Anything left in current besides whitespace is a setting that could not be placed; the
		// error lists it, and customJs is left as it was.
		if(current.replaceAll("\\s","").length() > 0) {
			throw new Exception(String.format("Your %1$s could not be completely updated: \n%2$s",getConfigFilename(),current));
		}

		// Reached only after every old entry was accounted for.
		BufferedWriter out = new BufferedWriter(new FileWriter(customJs));
		out.write(writer.toString());
		out.close();
	}
	private String normalize(String content) {
		// Rewrites bracket keys to dot form so later lookups match one spelling; for example,
		// _foo['bar'] = 1; becomes _foo.bar=1;. Keys without a member suffix are not matched and
		// stay as they are.
		return getEntryPattern("(_[a-z_]+)(?:\\.(\\S+)|\\s*\\[\\s*'(.+?)'\\s*\\]|\\s*\\[\\s*\"(.+?)\"\\s*\\])").matcher(content).replaceAll("$1.$2$3$4=$5;");
	}
	private Pattern getEntryPattern(String regex) {
		// DOTALL lets a value span lines, and the lazy match ends it at the first semicolon.
		return Pattern.compile(regex+"\\s*=\\s*(.+?);", Pattern.MULTILINE | Pattern.DOTALL);
	}


	public static void main(String args[]) throws Exception {
		// The first argument is used as APPDATA_PATH, then replaced by "-t" before run is called
		// without a handler.
		new AutomatedInstallData().setVariable("APPDATA_PATH", args[0]);
		args[0] = "-t";
		new ConfigureCustomJs().run(null, args);
	}

}
