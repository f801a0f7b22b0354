/*
 * Moves JDBC driver jars into the application-data lib/ext/joc directory during setup. First it
 * deletes jars left by earlier releases. Then it scans the jars already in that directory and
 * groups them by database type, judged by the known driver class each jar contains. An optional
 * external connector jar from the "connector" variable goes in next: it replaces any present jars
 * of the same type. Last, each bundled driver is moved in from the install lib directory unless
 * its type is already covered. Failures are logged and recorded through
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
     * Keys are the same database keys that DRIVER_CLASSES maps to, so moveInternalJDBCs can look
     * up existingJDBCs with driver.getKey().
     */
    private static final Map<String, String> CURRENT_INTERNAL_DRIVERS = Collections.unmodifiableMap(new HashMap<String, String>() {

        private static final long serialVersionUID = 1L;

        {
            put("maria", "mariadb-java-client-3.5.9.jar");
            put("oracle", "ojdbc17-23.26.1.0.0.jar");
            put("pgsql", "postgresql-42.7.12.jar");
        }
    });

    /**
     * Several class names share one key, so a jar with either the legacy or the current driver
     * class counts as the same database type; "mysql", "mssql" and "h2" have no bundled jar in
     * CURRENT_INTERNAL_DRIVERS and only matter for detecting existing or external jars.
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
     * Every name here is deleted from the target directory at the start of each run; names that
     * are not present are a no-op through deleteIfExists.
     */
    private static final List<String> OLD_INTERNAL_DRIVERS = Arrays.asList(
            "mariadb-java-client-2.2.6.jar",
            "mariadb-java-client-2.7.2.jar",
            "mariadb-java-client-3.5.0.jar",
            "mariadb-java-client-3.5.8.jar",
            "ojdbc8-21.8.0.0.jar",
            "ojdbc8-19.19.0.0.jar",
            "ojdbc8-18.3.0.0.jar",
            "ojdbc6-11.1.0.7.0-Production.jar",
            "ojdbc8-19.25.0.0.jar",
            "postgresql-9.4.1209.jar",
            "postgresql-42.2.19.jar",
            "postgresql-42.2.25.jar",
            "postgresql-42.3.3.jar",
            "postgresql-42.4.1.jar",
            "postgresql-42.4.3.jar",
            "postgresql-42.4.4.jar",
            "postgresql-42.7.4.jar",
            "postgresql-42.4.7.jar",
            "postgresql-42.7.7.jar",
            "postgresql-42.7.11.jar");

    /**
     * Kept apart from OLD_INTERNAL_DRIVERS because its removal depends on the configured DBMS.
     */
    private static final String OLD_H2_INTERNAL_DRIVER = "h2-1.4.200.jar";

    public CopyJDBCConnector() {
        super();
    }

    @Override
    public boolean run(String[] args) throws Exception {
        // libDir holds the bundled jars shipped with the installation; targetDir is where drivers
        // must end up.
        final Path libDir = Paths.get(idata.getInstallPath(), "lib");
        final Path targetDir = Paths.get(idata.getVariable("APPDATA_PATH"), "lib", "ext", "joc");
        
        // Delete old drivers
        for (String driver : OLD_INTERNAL_DRIVERS) {
            Path driverFile = targetDir.resolve(driver);
            try {
                // Errors are swallowed so that one jar that can't be removed does not stop the
                // remaining cleanup or the copy steps.
                Files.deleteIfExists(driverFile);
            } catch (Exception e) {
            }
        }
        // Delete the old H2 driver unless H2 is the configured DBMS
        if (!"h2".equals(idata.getVariable("databaseDbms"))) {
            Path driverFile = targetDir.resolve(OLD_H2_INTERNAL_DRIVER);
            try {
                Files.deleteIfExists(driverFile);
            } catch (Exception e) {
            }
        }

        // Database key to the jars of that type in targetDir; it is built after the old-driver
        // deletions, so removed jars are not counted, and both move methods read it while
        // moveExternalJDBC may add to it.
        final Map<String, Set<Path>> existingJDBCs = new HashMap<>();

        // find existing jdbc drivers
        Stream<Path> jarFiles = SOSFile.getFilesStream(targetDir, "\\.jar$", 0);
        jarFiles.filter(jarPath -> {
            // The license jar is never inspected or counted as a driver.
            return !jarPath.getFileName().toString().equals("js7-license.jar");
        }).forEach(jarPath -> {
            JarFile jar = null;
            // A jar that can't be opened is simply left out of existingJDBCs.
            try {
                jar = new JarFile(jarPath.toFile());
                for (Map.Entry<String, String> driverClass : DRIVER_CLASSES.entrySet()) {
                    // The class name becomes an entry path, e.g. org.postgresql.Driver becomes
                    // org/postgresql/Driver.class; the break files a jar under at most one key,
                    // the first match in HashMap iteration order.
                    if (jar.getJarEntry(driverClass.getKey().replace('.', '/') + ".class") != null) {
                        existingJDBCs.putIfAbsent(driverClass.getValue(), new HashSet<Path>());
                        existingJDBCs.get(driverClass.getValue()).add(jarPath);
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
        if (connector != null && !connector.isEmpty()) {
            Path connectorFile = Paths.get(connector);
            // Stays empty when the connector can't be opened or contains none of the known driver
            // classes.
            String connectorDriverClassDbms = "";

            // find driver class in the file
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

            // The external jar is handled before the bundled ones so that its key in existingJDBCs
            // makes moveInternalJDBCs skip the bundled driver of the same type.
            moveExternalJDBC(connectorFile, targetDir, connectorDriverClassDbms, existingJDBCs);
        }

        moveInternalJDBCs(libDir, targetDir, existingJDBCs);

        return true;
    }

    /**
     * Moves each bundled driver from libDir to targetDir. The first exception ends the loop, so
     * later drivers are not processed, and the error is recorded through
     * Install.setDbConnectionError, which InstallDbTables.run checks before doing any SQL work.
     */
    private void moveInternalJDBCs(Path libDir, Path targetDir, Map<String, Set<Path>> existingJDBCs) {
        try {
            if (libDir != null) {
                writeHeader(String.format("Store internal JDBC drivers in %1$s", targetDir.toString()));

                for (Map.Entry<String, String> driver : CURRENT_INTERNAL_DRIVERS.entrySet()) {
                    Path targetFile = targetDir.resolve(driver.getValue());
                    Path driverFile = libDir.resolve(driver.getValue());
                    log("-> %1$s", targetFile.getFileName().toString());

                    // When the target already exists it is left untouched and only the bundled
                    // copy in lib is removed.
                    if (Files.exists(targetFile)) {
                        log("... already exists");
                        try {
                            Files.deleteIfExists(driverFile);
                        } catch (Exception e) {
                        }
                    } else {
                        if (!Files.exists(targetDir)) {
                            Files.createDirectories(targetDir);
                        }

                        if (!Files.exists(driverFile)) {
                            throw new IOException(String.format("%1$s doesn't exist", driverFile.toString()));
                        } else if (Files.isDirectory(driverFile)) {
                            throw new IOException(String.format("%1$s is not a file", driverFile.toString()));
                        } else if (!Files.isWritable(targetDir)) {
                            throw new IOException(String.format("%1$s isn't writable", targetDir.toString()));
                        } else if (existingJDBCs.containsKey(driver.getKey())) {
                            log("... skipped because '%s' already exists with the same driver class", existingJDBCs.get(driver.getKey()).iterator()
                                    .next().getFileName().toString());
                        } else {
                            // Copy then delete amounts to a move; a failed delete of the source is
                            // ignored because the target copy already exists.
                            SOSFile.copyFile(driverFile, targetFile);
                            log("... done");
                            try {
                                Files.deleteIfExists(driverFile);
                            } catch (Exception e) {
                            }
                        }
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
     * Copies the user's connector jar into targetDir under its own file name, replacing same-type
     * jars found by the scan. If the target name already exists, nothing is copied and
     * existingJDBCs is not changed.
     */
    private void moveExternalJDBC(Path driverFile, Path targetDir, String connectorDriverClassDbms, Map<String, Set<Path>> existingJDBCs) {
        try {
            Path targetFile = targetDir.resolve(driverFile.getFileName());
            writeHeader(String.format("Store external JDBC driver %1$s", driverFile.toString()));
            log("-> %1$s", targetFile.toString());

            if (Files.exists(targetFile)) {
                log("... already exists");
            } else {
                if (!Files.exists(targetDir)) {
                    Files.createDirectories(targetDir);
                }

                if (!Files.exists(driverFile)) {
                    throw new IOException(String.format("%1$s doesn't exist", driverFile.toString()));
                } else if (Files.isDirectory(driverFile)) {
                    throw new IOException(String.format("%1$s is not a file", driverFile.toString()));
                } else if (!Files.isWritable(targetDir)) {
                    throw new IOException(String.format("%1$s isn't writable", targetDir.toString()));
                } else {
                    // If the connector's type is already present, e.g. an older PostgreSQL jar,
                    // those jars are deleted one by one; each failed delete is logged and
                    // recorded, but the rest are still tried and the copy still happens.
                    if (existingJDBCs.containsKey(connectorDriverClassDbms)) {
                        log("... '%s' already exists with the same driver class", existingJDBCs.get(connectorDriverClassDbms).stream().map(
                                jarPath -> jarPath.getFileName().toString()).collect(Collectors.joining("', '")));
                        // delete existing drivers with the same driver class
                        for (Path jarPath : existingJDBCs.get(connectorDriverClassDbms)) {
                            try {
                                Files.deleteIfExists(jarPath);
                                log("... '%s' deleted", jarPath.getFileName().toString());
                            } catch (Exception e) {
                                Install.setDbConnectionError(e.toString());
                                log("... error occurred:");
                                log(e);
                            }
                        }
                    } else {
                        // Registers the new jar so that moveInternalJDBCs skips the bundled driver
                        // of this type; in the branch above the key is already present, which has
                        // the same effect.
                        existingJDBCs.put(connectorDriverClassDbms, Collections.singleton(targetFile));
                    }
                    SOSFile.copyFile(driverFile, targetFile);
                    log("... done");
                }
            }
        } catch (Exception e) {
            Install.setDbConnectionError(e.toString());
            log("... error occurred:");
            log(e);
        }
    }
}
