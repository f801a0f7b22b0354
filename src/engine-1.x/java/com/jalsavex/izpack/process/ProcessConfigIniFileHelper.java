/*
 * Merges the values held in ini into an existing INI file while keeping its layout. updateIni
 * rewrites the file line by line, updateIniEntry replaces values of keys the file already has, and
 * at the end of each section appendIniSection writes the keys still missing. ini shrinks on the
 * way as handled keys and finished sections are removed, and what remains after reading is added
 * as new sections. ini must therefore hold the desired values before updateIni runs.
 */
package com.jalsavex.izpack.process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ini4j.Profile;
import org.ini4j.Wini;

public abstract class ProcessConfigIniFileHelper extends ProcessConfigFileHelper {
	/**
	 * getType never returns BEGIN; it only marks that no kept line has been read yet.
	 */
	protected enum LineType { SECTION, ENTRY, COMMENT, BEGIN, EMPTY, UNKNOWN };
	protected Wini ini = new Wini(); 

	protected abstract String getConfigDir();

	protected abstract String getConfigSubDir();

	protected abstract void process(final File configFile, final File configTmpFile) throws Exception;

	protected void updateIni(final File tmpIni) throws IOException {
		updateIni(tmpIni, null);
	}
	
	/**
	 * With setupVars null every differing value is overwritten; otherwise only keys listed as
	 * section.key are, and the rest keep their file value.
	 */
	protected void updateIni(final File iniFile, List<String> setupVars) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(iniFile));
		StringWriter writer = new StringWriter();
		String line = "";
		Profile.Section curSection = null;
		String curSectionName = null;
		LineType curLineType = LineType.UNKNOWN;
		LineType lastLineType = LineType.BEGIN;
		String emptyLines = "";
		while ((line = in.readLine()) != null) {
			line = line.trim();
			curLineType = getType(line);
			// Lines that are not a section, comment, entry or blank, e.g. text without an equals
			// sign, are dropped from the output.
			if (curLineType == LineType.UNKNOWN) {
				continue;
			}
			// Blank lines are held back and written only before the next kept line. Keys appended
			// for a finished section therefore follow its last entry directly, and blank lines at
			// the end of the file are dropped.
			if (curLineType == LineType.EMPTY) {
				emptyLines += newline;
				continue;
			} else if (curLineType == LineType.COMMENT) {
				writer.append(emptyLines);
				emptyLines = "";
				line = line.replaceFirst("^#", ";");
			}
			if (curLineType == LineType.SECTION) {
				if (lastLineType != LineType.BEGIN) {
					if (curSection != null) {
						writer.append(appendIniSection(curSection));
						curSection = null;
					}
				}
				writer.append(emptyLines);
				emptyLines = "";
				curSectionName = line.substring(1, line.length()-1);
				// A section absent from ini, including a repeat of one already written out, leaves
				// curSection null so its entries pass through unchanged.
				if (hasSection(curSectionName)) {
					curSection = ini.get(curSectionName);
				}
			}
			if (curLineType == LineType.ENTRY) {
				writer.append(emptyLines);
				emptyLines = "";
				if (curSection != null) {
					line = updateIniEntry(line, curSection, setupVars);
				}
			}
			writer.append(line + newline);
			lastLineType = curLineType;
		}
		in.close();
		// The last section has no following header, so its missing keys are appended here.
		if (lastLineType != LineType.BEGIN) {
			if (curSection != null) {
				writer.append(appendIniSection(curSection));
				curSection = null;
			}
		}
		writer.append(newline + newline + newline);
		// addIniSection does not remove from ini, so iterating its key set is not disturbed; these
		// are the sections the file never had.
		for (String sectionName : ini.keySet()) {
			writer.append(addIniSection(ini.get(sectionName)));
		}
		// The whole text is built in memory and the reader closed first, since the same file is
		// overwritten.
		BufferedWriter out = new BufferedWriter(new FileWriter(iniFile));
		out.write(writer.toString());
		out.close();
	}
	
	protected boolean hasSection(String sectionName) {
		if (sectionName == null) {
			return false;
		}
		return ini.keySet().contains(sectionName);
	}
	
	protected String updateIniEntry(String line, Profile.Section section, List<String> setupVars) {
		// Group 1 is the key without blanks and group 2 the equals sign with its blanks as
		// written. A key with an inner blank does not match, and the line is returned unchanged.
		Matcher m = Pattern.compile("^([^=\\p{Blank}]+)([\\p{Blank}]*=[\\p{Blank}]*)(.*)").matcher(line);
		if (m.find()) {
			String val = m.group(3);
			// class_path in section java is merged rather than replaced: the existing entries are
			// kept and the new value goes in front.
			if (section.getName().equals("java") && m.group(1).equals("class_path") && section.get(m.group(1)) != null &&
					(setupVars == null || setupVars.contains(section.getName() + "." + m.group(1)))) {
				String newVal = section.get(m.group(1));
				String cpSeparator = System.getProperty("path.separator");
				// Only the file's value is expanded and normalised, then wrapped in separators so
				// the search matches whole entries. With ':' as separator, file value lib/a.jar:
				// and new value lib/b.jar, :lib/a.jar:: lacks :lib/b.jar:, so the result is
				// lib/b.jar:lib/a.jar.
				String normalizedVal = val.replaceAll("(?:\\$SCHEDULER_HOME|%SCHEDULER_HOME%)", Matcher.quoteReplacement(idata.getInstallPath()));
				normalizedVal = cpSeparator + normalizedVal.replace('\\', '/').toLowerCase() + cpSeparator;
				if (normalizedVal.indexOf(cpSeparator + newVal.replace('\\', '/').toLowerCase() + cpSeparator) > -1) {
					logOnlyToLogFile("... %1$s=%2$s [section: %3$s] unchanged", m.group(1), val, section.getName());
				} else {
					val = val.replaceFirst("^[\\p{Blank}" + cpSeparator + "]+", "");
					val = val.replaceFirst("[\\p{Blank}" + cpSeparator + "]+$", "");
					if (val.length() == 0) {
						val = newVal;
					} else {
						val = newVal + cpSeparator + val;
					}
					log("... %1$s=%2$s [section: %3$s] updated", m.group(1), val, section.getName());
				}
				// Removing the handled key keeps appendIniSection from writing it again; a
				// repeated key later in the same section is then left as is.
				section.remove("class_path");
			} else if (section.containsKey(m.group(1))) {
				String newVal = section.get(m.group(1));
				if (newVal == null) {
					newVal = "";
				}
				if (newVal.equals(val) == false) {
					if (setupVars == null || setupVars.contains(section.getName() + "." + m.group(1))) {
						val = newVal;
						newVal = maskPasswordForLog(m.group(1), newVal);
						log("... %1$s=%2$s [section: %3$s] updated", m.group(1), newVal, section.getName());
					} else {
						newVal = maskPasswordForLog(m.group(1), val);
						logOnlyToLogFile("... %1$s=%2$s [section: %3$s] assumed", m.group(1), newVal, section.getName());
					}
				} else {
					newVal = maskPasswordForLog(m.group(1), newVal);
					logOnlyToLogFile("... %1$s=%2$s [section: %3$s] unchanged", m.group(1), newVal, section.getName());
				}
				section.remove(m.group(1));
			}
			// Key and separator are kept as found; only the value may change.
			line = m.group(1) + m.group(2) + val;
		}
		return line;
	}

	protected String addIniSection(Profile.Section section) {
		return appendIniSection(section, true);
	}
	
	protected String appendIniSection(Profile.Section section) {
		return appendIniSection(section, false);
	}

	/**
	 * Writes one line per remaining key, padded so that keys shorter than 24 characters put the
	 * equals sign at column 25; e.g. class_path gets 14 spaces before "= ".
	 */
	protected String appendIniSection(Profile.Section section, boolean adding) {
		String result = "";
		String key = null;
		String comment = null;
		String val = null;
		boolean firstLoop = true;
		if (adding) {
			result += "[" + section.getName() + "]" + newline;
			log("... new section [%1$s] added", section.getName());
		}
		for (Iterator iterator = section.keySet().iterator(); iterator.hasNext();) {
			key = (String)iterator.next();
			val = section.get(key);
			if (val == null) {
				val = "";
			}
			comment = section.getComment(key);
			if (comment != null) {
				// A blank line precedes each commented key, except the first key right under a new
				// header.
				if (!(adding && firstLoop)) {
					result += newline;
				}
				// One trailing line break is dropped, and every inner line of the comment gets its
				// own ; prefix.
				result += ";" + comment.replaceFirst("[\\r\\n]$", "").replaceAll("(\\r*\\n)", "$1;") + newline;
			}
			result += key + repeat(' ', 24 - key.length()) + "= " + val + newline;
			val = maskPasswordForLog(key, val);
			log("... %1$s=%2$s [section: %3$s] added", key, val, section.getName());
			firstLoop = false;
		}
		// Appended sections are removed from ini so the final loop in updateIni does not write
		// them again as new sections.
		if (!adding) {
			ini.remove(section);
		} else {
			result += newline + newline + newline;
		}
		return result;
	}

	protected LineType getType(String line) {
		// Checked in order: a bracketed line is a section even if it contains an equals sign, and
		// an entry needs at least one character before its first equals sign, so =x is UNKNOWN.
		if (line.matches("^\\[[^\\]]+\\]$")) {
			return LineType.SECTION;
		} else if (line.startsWith("#") || line.startsWith(";")) {
			return LineType.COMMENT;
		} else if (line.matches("^[^=]+\\p{Blank}*=.*$")) {
			return LineType.ENTRY;
		} else if (line.length() == 0) {
			return LineType.EMPTY;
		} else {
			return LineType.UNKNOWN;
		}
	}

}
