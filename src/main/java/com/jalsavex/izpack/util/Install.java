package com.jalsavex.izpack.util;

import com.coi.tools.os.izpack.Registry;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the panel actions, validators and process jobs of one installer run.
 */
public class Install {

	public static boolean isAutomatedInstallation = false;
	public static boolean isSuccessful = true;
	/**
	 * Created once by WindowsRegistry.
	 */
	public static Registry reg = null;

	private static String installError = null;
	private static String dbConnectionError = null;
	private static final List<Path> driverFiles = new ArrayList<Path>();

	public static String getInstallError() {
		return installError;
	}

	public static void setInstallError(String error) {
		installError = error;
	}

	public static String getDbConnectionError() {
		return dbConnectionError;
	}

	public static void setDbConnectionError(String error) {
		dbConnectionError = error;
	}

	/**
	 * Copies the jar of the installer's class path that holds the driver class to a temporary file,
	 * so that it can be loaded by its own class loader. Returns null when no jar holds the class or
	 * the copy fails.
	 */
	public static URL getDriverFile(String driverClass) {
		try {
			URL classUrl = Install.class.getClassLoader().getResource(driverClass.replace('.', '/') + ".class");
			if (classUrl == null) {
				return null;
			}
			URLConnection connection = classUrl.openConnection();
			if (!(connection instanceof JarURLConnection)) {
				return null;
			}
			URL jarUrl = ((JarURLConnection) connection).getJarFileURL();
			Path driverFile = Files.createTempFile("jdbc-driver", ".jar");
			try (InputStream in = jarUrl.openStream()) {
				Files.copy(in, driverFile, StandardCopyOption.REPLACE_EXISTING);
			}
			driverFiles.add(driverFile);
			return driverFile.toUri().toURL();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Deletes the temporary copies made by getDriverFile; files still in use are left.
	 */
	public static void cleanDriverFiles() {
		for (Path driverFile : driverFiles) {
			try {
				Files.deleteIfExists(driverFile);
			} catch (Exception e) {
			}
		}
		driverFiles.clear();
	}
}
