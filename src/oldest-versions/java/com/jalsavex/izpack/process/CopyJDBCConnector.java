/*
 * Moves JDBC driver jars into the lib/ext/joc folder under APPDATA_PATH. run first deletes known
 * outdated bundled jars, plus the bundled H2 jar unless H2 is the chosen DBMS. It then scans the
 * remaining jars and maps each one to a DBMS key by the first known driver class found in it. A
 * given external connector is copied in, replacing jars with the same key, and the install's
 * user_lib folder is deleted. Each bundled driver is then moved from the install lib folder unless
 * a jar for its key is already recorded. Copy errors are logged and passed to
 * Install.setDbConnectionError rather than thrown.
 */
package com.jalsavex.izpack.process;

import com.jalsavex.izpack.util.Install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CopyJDBCConnector extends ProcessHelper {

	/**
	 * DBMS key to jar name; each name is looked up both in the install lib folder and in the
	 * target folder.
	 */
	private static final Map<String, String> CURRENT_INTERNAL_DRIVERS = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("maria", "mariadb-java-client-2.7.2.jar");
			put("oracle", "ojdbc8-19.19.0.0.jar");
			put("pgsql", "postgresql-42.4.3.jar");
		}
	});

	/**
	 * Driver class to DBMS key; several classes can share a key, as both MySQL classes do. HashMap
	 * order is unspecified, so for a jar holding classes of two keys, either key may win.
	 */
	private static final Map<String, String> DRIVER_CLASSES = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("org.mariadb.jdbc.Driver", "maria");
			put("com.mysql.cj.jdbc.Driver", "mysql");
			put("com.mysql.jdbc.Driver", "mysql");
			put("oracle.jdbc.OracleDriver", "oracle");
			put("oracle.jdbc.driver.OracleDriver", "oracle");
			put("org.postgresql.Driver", "pgsql");
			put("com.microsoft.sqlserver.jdbc.SQLServerDriver", "mssql");
			put("org.h2.Driver", "h2");
		}
	});

	/**
	 * Jar names of earlier bundled drivers, deleted from the target on every run; a failed delete
	 * is ignored.
	 */
	private static final List<String> OLD_INTERNAL_DRIVERS = Arrays.asList("mariadb-java-client-2.2.6.jar", "ojdbc8-21.8.0.0.jar",
			"ojdbc8-18.3.0.0.jar", "ojdbc6-11.1.0.7.0-Production.jar", "postgresql-9.4.1209.jar", "postgresql-42.2.19.jar",
			"postgresql-42.2.25.jar", "postgresql-42.3.3.jar", "postgresql-42.4.1.jar");

	private static final String OLD_H2_INTERNAL_DRIVER = "h2-1.4.200.jar";

	@Override
	public boolean run(String[] args) throws Exception {
		Path libDir = Paths.get(idata.getInstallPath(), "lib");
		Path targetDir = Paths.get(idata.getVariable("APPDATA_PATH"), "lib", "ext", "joc");

		// remove old jdbc drivers
		for (String driver : OLD_INTERNAL_DRIVERS) {
			Path driverFile = targetDir.resolve(driver);
			try {
				Files.deleteIfExists(driverFile);
			} catch (Exception e) {
			}
		}

		// The old H2 jar is kept only when databaseDbms is "h2".
		if (!"h2".equals(idata.getVariable("databaseDbms"))) {
			Path driverFile = targetDir.resolve(OLD_H2_INTERNAL_DRIVER);
			try {
				Files.deleteIfExists(driverFile);
			} catch (Exception e) {
			}
		}

		// read existing JDBC drivers
		Map<String, Set<Path>> existingJDBCs = new HashMap<String, Set<Path>>();
		Stream<Path> jarFiles = SOSFile.getFilesStream(targetDir, "\\.jar$", 0);
		// js7-license.jar is never scanned. Jars that cannot be opened are left out, each jar
		// lands under one key only, and one key may collect several jars.
		jarFiles.filter(p -> !p.getFileName().toString().equals("js7-license.jar")).forEach(p -> {
			JarFile jar = null;
			try {
				jar = new JarFile(p.toFile());
				for (Map.Entry<String, String> driverClass : DRIVER_CLASSES.entrySet()) {
					if (jar.getJarEntry(driverClass.getKey().replace('.', '/') + ".class") != null) {
						existingJDBCs.putIfAbsent(driverClass.getValue(), new HashSet<>());
						existingJDBCs.get(driverClass.getValue()).add(p);
						break;
					}
				}
			} catch (Exception e) {
			} finally {
				if (jar != null) {
					try {
						jar.close();
					} catch (Exception e) {
					}
				}
			}

		});

		String connector = idata.getVariable("connector");
		// connector is the path of an external jar. If it holds no known class, the key stays "",
		// which never matches a scanned jar, so nothing is replaced.
		if (connector != null && !connector.isEmpty()) { // external connector
			Path connectorFile = Paths.get(connector);
			String connectorDriverClassDbms = "";

			// detect driver class
			JarFile jar = null;
			try {
				jar = new JarFile(connectorFile.toFile());
				for (Map.Entry<String, String> driverClass : DRIVER_CLASSES.entrySet()) {
					if (jar.getJarEntry(driverClass.getKey().replace('.', '/') + ".class") != null) {
						connectorDriverClassDbms = driverClass.getValue();
						break;
					}
				}
			} catch (Exception e) {
			} finally {
				if (jar != null) {
					try {
						jar.close();
					} catch (Exception e) {
					}
				}
			}

			moveExternalJDBC(connectorFile, targetDir, connectorDriverClassDbms, existingJDBCs);
			Path userLibDir = libDir.resolve("user_lib");
			// moveExternalJDBC catches its own errors, so this folder is deleted whatever the copy
			// outcome.
			SOSFile.deleteFolder(userLibDir, true);
		}
		// Bundled Connectors - checking for internal JDBC Drivers
		moveInternalJDBCs(libDir, targetDir, existingJDBCs);

		return true;
	}

	/**
	 * For each bundled driver, an existing target only causes the source to be deleted. Otherwise
	 * the checks run, and any thrown check ends the whole loop in the outer catch. Example: if
	 * "pgsql" is already mapped, the bundled PostgreSQL jar is skipped and stays in lib; after a
	 * copy, the source is deleted.
	 */
	private void moveInternalJDBCs(Path libDir, Path targetDir, Map<String, Set<Path>> existingJDBCs) {
		try {
			if (libDir != null) {
				writeHeader("Store internal JDBC drivers in " + targetDir.toString());
				for (Map.Entry<String, String> driver : CURRENT_INTERNAL_DRIVERS.entrySet()) {
					Path targetFile = targetDir.resolve(driver.getValue());
					Path driverFile = libDir.resolve(driver.getValue());

					log("-> %1$s", targetFile.getFileName().toString());

					if (Files.exists(targetFile)) {
						log("... already exists");
						try {
							Files.deleteIfExists(driverFile);
						} catch (Exception e) {
						}
						continue;
					}
					if (!Files.exists(targetDir)) {
						Files.createDirectories(targetDir);
					}
					if (!Files.exists(driverFile)) {
						throw new IOException(String.format("%1$s doesn't exist", driverFile.toString()));
					}
					if (Files.isDirectory(driverFile)) {
						throw new IOException(String.format("%1$s is not a file", driverFile.toString()));
					}
					if (!Files.isWritable(targetDir)) {
						throw new IOException(String.format("%1$s isn't writable", targetDir.toString()));
					}
					if (existingJDBCs.containsKey(driver.getKey())) {
						log("... skipped because '%s' already exists with the same driver class", existingJDBCs.get(driver.getKey()).iterator()
								.next().getFileName().toString());
						continue;
					}

					SOSFile.copyFile(driverFile, targetFile);

					log("... done");
					try {
						Files.deleteIfExists(driverFile);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			Install.setDbConnectionError(e.toString());
			log("... error occurred:");
			log(e);
		}
	}

	/**
	 * The target keeps the connector's own file name. If that file already exists, nothing is
	 * copied and no jar is deleted. Otherwise every jar mapped to the same DBMS key is deleted
	 * before the copy.
	 */
	private void moveExternalJDBC(Path driverFile, Path targetDir, String connectorDriverClassDbms, Map<String, Set<Path>> existingJDBCs) {
		try {
			Path targetFile = targetDir.resolve(driverFile.getFileName());

			writeHeader("Store external JDBC driver " + driverFile.toString());

			log("-> %1$s", targetFile.toString());
			if (Files.exists(targetFile)) {
				log("... already exists");
			} else {
				if (!Files.exists(targetDir)) {
					Files.createDirectories(targetDir);
				}
				if (!Files.exists(driverFile)) {
					throw new IOException(String.format("%1$s doesn't exist", driverFile.toString()));
				}
				if (Files.isDirectory(driverFile)) {
					throw new IOException(String.format("%1$s is not a file", driverFile.toString()));
				}
				if (!Files.isWritable(targetDir)) {
					throw new IOException(String.format("%1$s isn't writable", targetDir.toString()));
				}

				if (existingJDBCs.containsKey(connectorDriverClassDbms)) {
					log("... '%s' already exists with the same driver class", existingJDBCs.get(connectorDriverClassDbms).stream()
							.map(p -> p.getFileName().toString()).collect(Collectors.joining("', '")));
					for (Path p : existingJDBCs.get(connectorDriverClassDbms)) {
						try {
							Files.deleteIfExists(p);
							log("... '%s' deleted", p.getFileName().toString());
						} catch (Exception e) {
							Install.setDbConnectionError(e.toString());
							log("... error occurred:");
							log(e);
						}
					}
				} else {
					// Recording the new jar makes moveInternalJDBCs skip the bundled driver for
					// this key. When the key already existed, it stays mapped, which has the same
					// effect.
					existingJDBCs.put(connectorDriverClassDbms, Collections.singleton(targetFile));
				}
				
				SOSFile.copyFile(driverFile, targetFile);

				log("... done");
			}
		} catch (Exception e) {
			Install.setDbConnectionError(e.toString());
			log("... error occurred:");
			log(e);
		}
	}
}
