/*
 * Exercises the database connection validator, the reading of a user's Hibernate file, the action
 * that adds separators to port and schema, and the job that runs the SQL scripts. The H2 driver
 * from the test class path serves as the user's connector jar and, through a file URL under tmp,
 * as the database itself. The validator's results are read from its Status and message id, from
 * the installer variables it sets, and from Install's static error fields. The script job sees an
 * installation built by h2Install.
 */
package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.api.installer.DataValidator.Status;
import com.jalsavex.izpack.JobTestSupport;
import com.jalsavex.izpack.util.DbConnectionValidator;
import com.jalsavex.izpack.util.Install;
import com.jalsavex.izpack.util.SetDatabasePortAndSchema;

import host.Installer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class DatabaseJobsTest extends JobTestSupport {

    /**
     * Returns the location the H2 driver class was loaded from, so tests can pass the H2 jar as a
     * connector file and copy it into the driver folder.
     */
    private static Path h2Jar() throws Exception {
        return Paths.get(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /**
     * Folds the result into "OK" or "<status> <message id>" so that one assertEquals checks both.
     * The message id is read only when the status is not OK.
     */
    private String validate(DbConnectionValidator validator) {
        Status status = validator.validateData(idata);
        return status == Status.OK ? "OK" : status + " " + validator.getErrorMessageId();
    }

    @Test
    void connectionIsTestedWithTheUsersConnector() throws Exception {
        set("databaseConfigurationMethod", "manual", "databaseCreateTables", "byInstaller", "databaseDbms", "h2", "internalConnector", "no",
                "connector", h2Jar().toString(), "databaseHost", "", "databasePort", "", "databaseSchema", tmp.resolve("db/joc").toString(),
                "databaseUser", "joc", "databasePassword", "secret");
        // With empty host and port, the URL is jdbc:h2: followed directly by the schema path. The
        // driver class and connectorDefault are set as side effects.
        assertEquals("OK", validate(new DbConnectionValidator()));
        assertEquals("jdbc:h2:" + tmp.resolve("db/joc"), idata.getVariable("jdbcConnectionUrl"));
        assertEquals("org.h2.Driver", idata.getVariable("jdbcConnectionDriver"));
        assertEquals(h2Jar().toString(), idata.getVariable("connectorDefault"));

        set("databasePassword", "wrong");
        // A wrong password is a WARNING, not an ERROR, and the recorded error starts with the
        // simple class name of the driver's exception.
        assertEquals("WARNING dbconnection.validation.error", validate(new DbConnectionValidator()));
        assertTrue(Install.getDbConnectionError().startsWith("JdbcSQLInvalidAuthorizationSpecException"));

        set("connector", tmp.resolve("missing.jar").toString());
        // A connector path with no file behind it is an ERROR with the file-not-found message id.
        assertEquals("ERROR UserInputPanel.file.notfile.message", validate(new DbConnectionValidator()));
    }

    @Test
    void internalConnectorComesFromTheInstaller() throws Exception {
        // Binding port 0 and closing the socket yields a local port that most likely has no
        // listener, so the connection attempt fails fast.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        set("databaseConfigurationMethod", "manual", "databaseCreateTables", "byInstaller", "databaseDbms", "pgsql", "internalConnector", "yes",
                "databaseHost", "127.0.0.1", "databasePort", String.valueOf(closedPort), "databaseSchema", "joc", "databaseUser", "joc",
                "databasePassword", "");
        // The error starts with PSQLException, so the PostgreSQL driver was loaded from the
        // installer's internal connector even though the connection failed.
        assertEquals("WARNING dbconnection.validation.error", validate(new DbConnectionValidator()));
        // The recorded error is passed as the assertion message so that an unexpected error shows
        // in the test output.
        assertTrue(Install.getDbConnectionError().startsWith("PSQLException"), Install.getDbConnectionError());

        // H2 has no internal connector
        set("databaseDbms", "h2", "databaseSchema", tmp.resolve("db/joc").toString());
        // The validator switches internalConnector to no for H2, and with no connector variable
        // set the file check then fails.
        assertEquals("ERROR UserInputPanel.file.notfile.message", validate(new DbConnectionValidator()));
        assertEquals("no", idata.getVariable("internalConnector"));
    }

    @Test
    void hibernateFileOfTheUserIsRead() throws Exception {
        Path cfg = write(tmp.resolve("my/hibernate.cfg.xml"), "<hibernate-configuration><session-factory>"
                + "<property name=\"hibernate.connection.driver_class\">org.postgresql.Driver</property>"
                + "<property name=\"hibernate.connection.url\">jdbc:postgresql://db:5432/joc_oracle_import</property>"
                + "<property name=\"hibernate.connection.username\">joc</property>"
                + "<property name=\"hibernate.connection.password\">enc://secret</property>" + "</session-factory></hibernate-configuration>");
        set("databaseConfigurationMethod", "withHibernateFile", "hibernateConfFile", cfg.toString(), "databaseDbms", "pgsql",
                "internalConnector", "yes", "databaseCreateTables", "byInstaller");
        assertEquals("OK", validate(new DbConnectionValidator()));

        // A plain password is restored before readHibernateFile is called directly.
        write(cfg, read(cfg).replace("enc://secret", "secret"));
        DbConnectionValidator validator = new DbConnectionValidator();
        assertEquals(Status.OK, validator.readHibernateFile(idata, cfg.toString()));
        // databaseDbms is pgsql even though the URL's database name contains oracle.
        assertEquals("pgsql", idata.getVariable("databaseDbms"));
        assertEquals("jdbc:postgresql://db:5432/joc_oracle_import", idata.getVariable("jdbcConnectionUrl"));

        // a driver class that names no DBMS leaves it to the URL's scheme
        write(cfg, read(cfg).replace("org.postgresql.Driver", "com.example.Driver"));
        set("databaseDbms", "");
        assertEquals(Status.OK, validator.readHibernateFile(idata, cfg.toString()));
        assertEquals("pgsql", idata.getVariable("databaseDbms"));

        // An H2 driver and URL are rejected with the dedicated message id.
        write(cfg, read(cfg).replace("com.example.Driver", "org.h2.Driver").replace("postgresql://db:5432/joc_oracle_import", "h2:./joc"));
        assertEquals(Status.ERROR, validator.readHibernateFile(idata, cfg.toString()));
        assertEquals("hibernate.unsupported.h2", validator.getErrorMessageId());
    }

    @Test
    void portAndSchemaGetTheirSeparators() {
        set("databasePort", " 5432 ", "databaseSchema", "joc");
        // The port is trimmed first, so " 5432 " becomes ":5432", and the schema joc becomes
        // "/joc".
        new SetDatabasePortAndSchema().executeAction(idata, new Installer.Handler());
        assertEquals(":5432", idata.getVariable("databasePortWithColon"));
        assertEquals("/joc", idata.getVariable("databaseSchemaWithSlash"));

        set("databasePort", "", "databaseSchema", "");
        // Empty values stay empty rather than becoming a bare colon or slash.
        new SetDatabasePortAndSchema().executeAction(idata, new Installer.Handler());
        assertEquals("", idata.getVariable("databasePortWithColon"));
        assertEquals("", idata.getVariable("databaseSchemaWithSlash"));
    }

    /**
     * An installation with the script tool among the web app's libraries, H2 in the driver folder,
     * and SQL scripts of H2.
     */
    private String h2Install() throws Exception {
        Path install = tmp.resolve("install");
        Path webAppLib = Files.createDirectories(tmp.resolve("data/webapps/joc/WEB-INF/lib"));
        // Copies the script tool from target/, so the build must have produced that jar before
        // these tests run.
        Files.copy(Paths.get("target/sos-hibernate-file-processor.jar"), webAppLib.resolve("sos-hibernate-file-processor.jar"));
        Files.createDirectories(tmp.resolve("data/lib/ext/joc"));
        Files.copy(h2Jar(), tmp.resolve("data/lib/ext/joc/h2.jar"));
        // A file database under tmp/db; H2 creates it on first connection, as joc.mv.db.
        String url = "jdbc:h2:" + tmp.resolve("db/joc");
        write(tmp.resolve("data/resources/joc/hibernate.cfg.xml"), "<hibernate-configuration><session-factory>"
                + "<property name=\"hibernate.dialect\">org.hibernate.dialect.H2Dialect</property>"
                + "<property name=\"hibernate.connection.driver_class\">org.h2.Driver</property>"
                + "<property name=\"hibernate.connection.url\">" + url + "</property>"
                + "<property name=\"hibernate.connection.username\">joc</property>"
                + "<property name=\"hibernate.connection.password\"></property>" + "</session-factory></hibernate-configuration>");
        // The table script uses IF NOT EXISTS, so it also succeeds against an existing schema.
        write(install.resolve("db/h2/joc_tables.sql"), "-- tables\nCREATE TABLE IF NOT EXISTS JOC_VARIABLES (NAME VARCHAR(255) NOT NULL, "
                + "TEXT_VALUE VARCHAR(255));\nCREATE TABLE IF NOT EXISTS JOC_HISTORY (ID INT);\n");
        // already applied, so it fails: its errors are suppressed
        write(install.resolve("db/h2/joc_alter.sql"), "ALTER TABLE JOC_HISTORY ADD COLUMN ID INT;\n");
        // Inserts the version row that sqlScriptsCreateTheTables reads back.
        write(install.resolve("db/h2/joc_insert.sql"), "INSERT INTO JOC_VARIABLES (NAME, TEXT_VALUE) VALUES ('version', '2.8.0');\n");
        // After the job the version row is still readable, so this DROP does not take effect after
        // the insert.
        write(install.resolve("db/h2/joc_rename.sql"), "DROP TABLE JOC_VARIABLES;\n");
        set("INSTALL_PATH", install.toString(), "APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString());
        return url;
    }

    @Test
    void sqlScriptsCreateTheTables() throws Exception {
        String url = h2Install();

        // The job is run with the argument install.
        assertTrue(runJob(InstallDbTables.class, "install"));

        // No install error despite the failing alter script, and the inserted row exists, so the
        // insert ran after the tables were created.
        assertNull(Install.getInstallError());
        try (Connection conn = DriverManager.getConnection(url, "joc", ""); ResultSet rs = conn.createStatement().executeQuery(
                "SELECT TEXT_VALUE FROM JOC_VARIABLES WHERE NAME = 'version'")) {
            assertTrue(rs.next());
            assertEquals("2.8.0", rs.getString(1));
        }
    }

    @Test
    void failingScriptMarksTheInstallFailed() throws Exception {
        h2Install();
        // An extra script whose statement H2 cannot parse.
        write(tmp.resolve("install/db/h2/joc_trigger.sql"), "CREATE TRIGGER BROKEN;\n");

        assertTrue(runJob(InstallDbTables.class, "install"));

        // The install error names the failing script, and a database error is recorded as well.
        assertTrue(Install.getInstallError().contains("joc_trigger.sql"));
        assertNotNull(Install.getDbConnectionError());
        // LastProcess then returns false, which marks the whole install as failed.
        assertFalse(runJob(LastProcess.class));
    }

    @Test
    void earlierDatabaseErrorSkipsTheScripts() throws Exception {
        h2Install();
        // A connection error recorded before the job runs.
        Install.setDbConnectionError("java.sql.SQLException: no database");

        assertTrue(runJob(InstallDbTables.class, "install"));

        // The earlier error is copied unchanged into the install error.
        assertEquals("java.sql.SQLException: no database", Install.getInstallError());
        // No database file exists afterwards, so no script ran.
        assertFalse(Files.exists(tmp.resolve("db/joc.mv.db")));
        assertEquals("return_code = 1", Files.readAllLines(tmp.resolve("logs/install-result.log")).get(0));
    }
}
