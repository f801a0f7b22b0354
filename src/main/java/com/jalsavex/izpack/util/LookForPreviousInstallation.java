package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.jalsavex.izpack.process.SOSFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Looks for previous installations: folders that hold the installation information file of IzPack
 * (or the name RenameInstallInformation gave it). The install path is looked at, and in install
 * mode controller also its subfolders, since SetInstallPath puts each Controller in
 * install/<id>.
 */
public class LookForPreviousInstallation {

	private static final String INSTALLATION_INFORMATION = ".installationinformation";

	public LookForPreviousInstallation() {
	}

	/**
	 * Sets attribute foundInstallations and variable numOfPrevInstallations. For a single previous
	 * installation it reads the variables stored with it and sets the attributes INSTALL_PATH (the
	 * folder the installation was found under) and APPDATA_PATH. Returns whether one was found.
	 */
	public boolean run(InstallData idata) throws Exception {
		Path installPath = Paths.get(idata.getInstallPath());
		String installInformationName = idata.getVariable("installInformationName");
		List<Path> foundInstallations = new ArrayList<Path>();
		if (getInstallInformationFile(installPath, installInformationName) != null) {
			foundInstallations.add(installPath);
		}
		if ("controller".equals(idata.getVariable("installMode"))) {
			for (Path subDir : SOSFile.getSubDirsStream(installPath)) {
				if (getInstallInformationFile(subDir, installInformationName) != null) {
					foundInstallations.add(subDir);
				}
			}
		}
		Collections.sort(foundInstallations);
		idata.setAttribute("foundInstallations", foundInstallations);
		idata.setVariable("numOfPrevInstallations", String.valueOf(foundInstallations.size()));

		if (foundInstallations.size() == 1) {
			Path installation = foundInstallations.get(0);
			Properties variables = readVariables(getInstallInformationFile(installation, installInformationName));
			String appDataPath = variables.getProperty("APPDATA_PATH");
			if (appDataPath == null || !Files.isDirectory(Paths.get(appDataPath))) {
				throw new IOException(String.format("The data folder %1$s of the installation in %2$s doesn't exist", appDataPath, installation));
			}
			idata.setAttribute("INSTALL_PATH", installation.equals(installPath) ? installPath : installation.getParent());
			idata.setAttribute("APPDATA_PATH", Paths.get(appDataPath));
		}
		return !foundInstallations.isEmpty();
	}

	private Path getInstallInformationFile(Path dir, String installInformationName) {
		for (String name : new String[] { INSTALLATION_INFORMATION, installInformationName }) {
			if (name != null && !name.isEmpty() && Files.isRegularFile(dir.resolve(name))) {
				return dir.resolve(name);
			}
		}
		return null;
	}

	/**
	 * IzPack writes the installed packs and then the variables as objects into that file.
	 */
	private Properties readVariables(Path installInformationFile) throws IOException {
		try (InputStream in = Files.newInputStream(installInformationFile); ObjectInputStream objIn = new ObjectInputStream(in)) {
			objIn.readObject();
			return (Properties) objIn.readObject();
		} catch (Exception e) {
			throw new IOException(String.format("The installation information in %1$s can't be read: %2$s", installInformationFile.getParent(), e
					.toString()), e);
		}
	}
}
