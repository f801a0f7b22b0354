/*
 * Exercises the jobs that put JDBC driver jars and license files in place for the database, the
 * controller, the agent and the web front end. Driver jars are built with the jar helper and hold
 * just one class entry. The results show that a driver is recognized by that entry and not by its
 * file name: old-maria.jar is removed because it holds the MariaDB driver class. Failures are not
 * reported through the job's return value but through Install's error fields and the return code
 * in install-result.log.
 */
package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsavex.izpack.JobTestSupport;
import com.jalsavex.izpack.util.Install;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

class CopyJobsTest extends JobTestSupport {

    /**
     * The class entry that marks a jar as a MariaDB driver, used in shipped, older and user jars
     * alike.
     */
    private static final String MARIA = "org/mariadb/jdbc/Driver.class";

    @Test
    void jdbcConnectorOfTheUserComesFirstAndOutdatedDriversGo() throws Exception {
        Path lib = tmp.resolve("install/lib");
        Path target = tmp.resolve("data/lib/ext/joc");
        // Three shipped drivers in install/lib, the PostgreSQL one newer than the copy already
        // installed.
        jar(lib.resolve("mariadb-java-client-3.5.9.jar"), MARIA);
        jar(lib.resolve("postgresql-42.7.12.jar"), "org/postgresql/Driver.class");
        jar(lib.resolve("ojdbc17-23.26.1.0.0.jar"), "oracle/jdbc/OracleDriver.class");
        // Already installed: an older PostgreSQL jar and a MariaDB driver under an unrelated name.
        jar(target.resolve("postgresql-42.7.11.jar"), "org/postgresql/Driver.class");
        jar(target.resolve("old-maria.jar"), MARIA);
        // The user's own connector for the mysql DBMS, holding the same driver class.
        Path connector = jar(tmp.resolve("my/my-maria.jar"), MARIA);
        set("INSTALL_PATH", tmp.resolve("install").toString(), "APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve(
                "logs").toString(), "databaseDbms", "mysql", "connector", connector.toString());

        assertTrue(runJob(CopyJDBCConnector.class));

        // The user's connector is installed, and the old jar with the same driver class is
        // removed.
        assertTrue(Files.exists(target.resolve("my-maria.jar")));
        assertFalse(Files.exists(target.resolve("old-maria.jar")));
        // The older PostgreSQL jar is replaced by the shipped 42.7.12, which is moved out of
        // install/lib rather than copied.
        assertFalse(Files.exists(target.resolve("postgresql-42.7.11.jar")));
        // The shipped MariaDB jar is not installed because the user's connector takes its place,
        // and it stays in install/lib.
        assertFalse(Files.exists(target.resolve("mariadb-java-client-3.5.9.jar")));
        assertTrue(Files.exists(lib.resolve("mariadb-java-client-3.5.9.jar")));
        assertTrue(Files.exists(target.resolve("postgresql-42.7.12.jar")));
        assertFalse(Files.exists(lib.resolve("postgresql-42.7.12.jar")));
        // The shipped Oracle jar is installed as well, so drivers for DBMSs other than the
        // selected one are also handled.
        assertTrue(Files.exists(target.resolve("ojdbc17-23.26.1.0.0.jar")));
        assertNull(Install.getDbConnectionError());
    }

    @Test
    void missingShippedDriverIsADatabaseError() throws Exception {
        set("INSTALL_PATH", tmp.resolve("install").toString(), "APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve(
                "logs").toString(), "databaseDbms", "h2");

        // The job still returns true; the failure shows only in the recorded error and in the
        // result log.
        assertTrue(runJob(CopyJDBCConnector.class));

        // For h2 no shipped jar exists in install/lib, so the error reports a missing file.
        assertTrue(Install.getDbConnectionError().contains("doesn't exist"));
        // The first line of the result log records the failure as return code 1.
        assertEquals("return_code = 1", Files.readAllLines(tmp.resolve("logs/install-result.log")).get(0));
    }

    @Test
    void licenseFileAndPluginJarOfTheWebFrontEnd() throws Exception {
        Path license = write(tmp.resolve("my/license.pem"), "license");
        set("installMode", "joc", "APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString(),
                "licenseFile", license.toString());

        assertTrue(runJob(CopyLicenseFile.class));

        // In joc mode the license file goes to the license folder under data/resources/joc.
        assertEquals("license", read(tmp.resolve("data/resources/joc/license/license.pem")));
        // The plugin jar in the front end's library folder holds the check class for joc.
        try (JarFile jar = new JarFile(tmp.resolve("data/lib/ext/joc/js7-license.jar").toFile())) {
            assertNotNull(jar.getJarEntry("com/jalsavex/js7/license/joc/ClusterLicenseCheck.class"));
        }
    }

    @Test
    void licenseFileOfTheControllerGoesToItsConfigPath() throws Exception {
        Path license = write(tmp.resolve("my/license.pem"), "license");
        set("installMode", "controller", "INSTALL_PATH", tmp.resolve("install").toString(), "APPDATA_PATH", tmp.resolve("data").toString(),
                "configPath", tmp.resolve("etc").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString(), "licenseFile", license.toString());

        assertTrue(runJob(CopyLicenseFile.class));

        // In controller mode the license goes under configPath, not under the data path.
        assertEquals("license", read(tmp.resolve("etc/license/license.pem")));
        // The controller's plugin jar goes to install/lib/user_lib and holds the controller check
        // class.
        try (JarFile jar = new JarFile(tmp.resolve("install/lib/user_lib/js7-license.jar").toFile())) {
            assertNotNull(jar.getJarEntry("com/jalsavex/js7/license/controller/ClusterLicenseCheck.class"));
        }
    }

    @Test
    void missingLicenseFileIsAnInstallError() throws Exception {
        set("installMode", "agent", "INSTALL_PATH", tmp.resolve("install").toString(), "APPDATA_PATH", tmp.resolve("data").toString(),
                "LOGDIR_PATH", tmp.resolve("logs").toString(), "licenseFile", tmp.resolve("missing.pem").toString());

        // A missing license file does not fail the job itself.
        assertTrue(runJob(CopyLicenseFile.class));

        // The error names the missing file, and no plugin jar is written for the agent.
        assertTrue(Install.getInstallError().contains("missing.pem doesn't exist"));
        assertFalse(Files.exists(tmp.resolve("install/lib/user_lib/js7-license.jar")));
    }
}
