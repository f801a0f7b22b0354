/*
 * Moves JDBC driver jars into APPDATA_PATH/lib/ext/joc and keeps no two jars there for the same
 * driver key. run first deletes the jars in OLD_INTERNAL_DRIVERS and, unless databaseDbms is h2,
 * the old h2 jar. It then scans the remaining jars and groups them by DBMS key via DRIVER_CLASSES.
 * moveExternalJDBC copies an optional connector jar and removes jars with the same key, and then
 * moveInternalJDBCs moves the bundled drivers out of the install lib folder. Both share the
 * existingJDBCs map, so a connector's key blocks the bundled driver of that key. Copy failures are
 * logged and passed to Install.setDbConnectionError.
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CopyJDBCConnector extends ProcessHelper {

    /**
     * Maps each DBMS key to the jar name of the bundled driver in the install lib folder; the keys
     * match values of DRIVER_CLASSES.
     */
    private static final Map<String, String> CURRENT_INTERNAL_DRIVERS = Collections.unmodifiableMap(new HashMap<String, String>() {

        private static final long serialVersionUID = 1L;
        {
            put("maria", "mariadb-java-client-2.7.2.jar");
            put("oracle", "ojdbc8-19.19.0.0.jar");
            put("pgsql", "postgresql-42.4.4.jar");
        }
    });

    /**
     * Maps each driver class name to a DBMS key. A jar is classified by whether it holds the
     * matching .class entry, and several classes can share one key, e.g. both oracle.jdbc classes
     * map to oracle.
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
     * These jar names are removed from the target folder on every run; deletion errors are
     * ignored.
     */
    private static final List<String> OLD_INTERNAL_DRIVERS = Arrays.asList("mariadb-java-client-2.2.6.jar", "ojdbc8-21.8.0.0.jar", "ojdbc8-18.3.0.0.jar",
            "ojdbc6-11.1.0.7.0-Production.jar", "postgresql-9.4.1209.jar", "postgresql-42.2.19.jar", "postgresql-42.2.25.jar", "postgresql-42.3.3.jar",
            "postgresql-42.4.1.jar", "postgresql-42.4.3.jar");

    private static final String OLD_H2_INTERNAL_DRIVER = "h2-1.4.200.jar";

    @Override
    public boolean run(String[] args) throws Exception {

        Path libDir = Paths.get(idata.getInstallPath(), "lib");
        Path targetDir = Paths.get(idata.getVariable("APPDATA_PATH"), "lib", "ext", "joc");

        for (String driver : OLD_INTERNAL_DRIVERS) {
            Path driverFile = targetDir.resolve(driver);
            try {
                Files.deleteIfExists(driverFile);
            } catch (Exception e) {
            }
        }

        // The old h2 jar is kept only while h2 is the selected DBMS.
        if (!"h2".equals(idata.getVariable("databaseDbms"))) {
            Path driverFile = targetDir.resolve(OLD_H2_INTERNAL_DRIVER);
            try {
                Files.deleteIfExists(driverFile);
            } catch (Exception e) {
            }
        }

        Map<String, Set<Path>> existingJDBCs = new HashMap<>();
        // Every jar that SOSFile.getFilesStream returns for targetDir is classified, except
        // js7-license.jar.
        Stream<Path> jarFiles = SOSFile.getFilesStream(targetDir, "\\.jar$", 0);
        jarFiles.filter(jarPath -> !jarPath.getFileName().toString().equals("js7-license.jar")).forEach(jarPath -> {

            JarFile jarFile = null;
            try {
                jarFile = new JarFile(jarPath.toFile());
                for (Entry<String, String> driverEntry : DRIVER_CLASSES.entrySet()) {
                    // Turns the class name into an entry path, e.g. org.h2.Driver becomes
                    // org/h2/Driver.class. The first match wins, in unspecified map order, and
                    // jars that cannot be opened are skipped silently.
                    if (jarFile.getJarEntry(driverEntry.getKey().replace('.', '/') + ".class") != null) {
                        existingJDBCs.putIfAbsent(driverEntry.getValue(), new HashSet<>());
                        existingJDBCs.get(driverEntry.getValue()).add(jarPath);
                        break;
                    }
                }
            } catch (Exception e) {
            } finally {
                if (jarFile != null) {
                    try {
                        jarFile.close();
                    } catch (Exception e) {
                    }
                }
            }
        });

        String connector = idata.getVariable("connector");
        if (connector != null && !connector.isEmpty()) {
            Path connectorFile = Paths.get(connector);

            // Stays empty when the connector cannot be opened or holds none of the known driver
            // classes.
            String connectorDriverClassDbms = "";
            JarFile jar = null;
            try {
                jar = new JarFile(connectorFile.toFile());
                for (Entry<String, String> driverClass : DRIVER_CLASSES.entrySet()) {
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

            // Runs before moveInternalJDBCs so the connector's key is already in existingJDBCs
            // when the bundled drivers are checked.
            moveExternalJDBC(connectorFile, targetDir, connectorDriverClassDbms, existingJDBCs);
            // delete the user_lib folder if a jar connector is choosen
            Path userLibDir = libDir.resolve("user_lib");
            // Done whenever a connector was given, even if its copy failed, since moveExternalJDBC
            // catches all errors.
            SOSFile.deleteFolder(userLibDir, true);
        }

        moveInternalJDBCs(libDir, targetDir, existingJDBCs);
        return true;
    }

    private void moveInternalJDBCs(Path libDir, Path targetDir, Map<String, Set<Path>> existingJDBCs) {

        try {
            if (libDir != null) {
                writeHeader("Store internal JDBC drivers in " + targetDir.toString());
                for (Entry<String, String> driver : CURRENT_INTERNAL_DRIVERS.entrySet()) {
                    Path targetFile = targetDir.resolve(driver.getValue());
                    Path driverFile = libDir.resolve(driver.getValue());
                    // copy the internal driver into the JOC lib
                    log("-> %1$s", targetFile.getFileName().toString());
                    // When the target is already present, the bundled source jar is deleted and
                    // the driver counts as handled.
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
                    // These checks throw, and the single catch below ends the loop, so one missing
                    // bundled jar leaves the remaining drivers uncopied.
                    if (!Files.exists(driverFile)) {
                        throw new IOException(String.format("%1$s doesn't exist", driverFile.toString()));
                    }
                    if (Files.isDirectory(driverFile)) {
                        throw new IOException(String.format("%1$s is not a file", driverFile.toString()));
                    }
                    if (!Files.isWritable(targetDir)) {
                        throw new IOException(String.format("%1$s isn't writable", targetDir.toString()));
                    }
                    // A skipped driver's source jar stays in libDir, unlike copied or already
                    // present ones; the log names any one jar from the set.
                    if (existingJDBCs.containsKey(driver.getKey())) {
                        log("... skipped because '%s' already exists with the same driver class", existingJDBCs.get(driver.getKey()).iterator().next()
                                .getFileName().toString());
                        continue;
                    }

                    SOSFile.copyFile(driverFile, targetFile);
                    log("... done");
                    try {
                        // Deleting the source after the copy turns this into a move.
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

    private void moveExternalJDBC(Path driverFile, Path targetDir, String connectorDriverClassDbms, Map<String, Set<Path>> existingJDBCs) {

        try {
            Path targetFile = targetDir.resolve(driverFile.getFileName());
            writeHeader("Store external JDBC driver " + driverFile.toString());
            // copy the external driver into the JOC lib
            log("-> %1$s", targetFile.toString());
            // When a file with the same name is already there, the method ends: same-key jars are
            // not removed and the map is not updated.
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
                // Every other jar with the same key is deleted before the copy, e.g. an older
                // pgsql jar when the connector holds org.postgresql.Driver; the key stays in the
                // map, so the bundled pgsql driver is still skipped later.
                if (existingJDBCs.containsKey(connectorDriverClassDbms)) {
                    log("... '%s' already exists with the same driver class", existingJDBCs.get(connectorDriverClassDbms).stream().map(
                            existingFile -> existingFile.getFileName().toString()).collect(Collectors.joining("', '")));
                    for (Path existingFile : existingJDBCs.get(connectorDriverClassDbms)) {
                        try {
                            Files.deleteIfExists(existingFile);
                            log("... '%s' deleted", existingFile.getFileName().toString());
                        } catch (Exception e) {
                            Install.setDbConnectionError(e.toString());
                            log("... error occurred:");
                            log(e);
                        }
                    }
                } else {
                    // Registers the new jar so moveInternalJDBCs skips the bundled driver for this
                    // key; an unrecognised connector registers under the empty key, which matches
                    // no bundled driver.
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
