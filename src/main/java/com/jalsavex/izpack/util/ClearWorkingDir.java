package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.jalsavex.izpack.process.SOSFile;

import java.nio.file.Paths;

/**
 * Cuts the installer's working directory in front of a %-placeholder from a path variable, as
 * SetLogPidFileAndWorkDirectory does, and writes the value back.
 */
public class ClearWorkingDir {

	public static String exec(String variableName, InstallData idata) {
		String value = idata.getVariable(variableName);
		if (value != null) {
			value = SOSFile.cutWorkingDir(Paths.get(value));
			idata.setVariable(variableName, value);
		}
		return value;
	}
}
