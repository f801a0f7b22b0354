/*
 * Creates or updates the application's database tables by running the SQL scripts of the
 * configured DBMS in a separate Java process. run picks install or update mode from the first
 * argument and skips all SQL work when an earlier step, such as the JDBC driver copy, has recorded
 * a database connection error. execSqls reads the DBMS name from hibernate.cfg.xml and builds the
 * command line in the sqlCommand field. The recursive execSql then walks the DBMS's script
 * directory in a fixed order: tables, alters, procedures, inserts, triggers. For each script it
 * fills in the file name slot of that shared command line and runs it.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.util.Install;
import com.jalsavex.izpack.util.XmlInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public class InstallDbTables extends ProcessHelper {

    /**
     * Eight slots: java binary, -classpath, class path, main class, settings file, script
     * directory, script name, trailing flag; execSqls replaces the array with a longer one for
     * Java 24 and later.
     */
    private String[] sqlCommand = new String[8];
    private String dbms = null;
    private boolean hasException = false;
    /**
     * The leading digits of java.version are parsed, e.g. "17.0.9" gives 17 and "24" gives 24; if
     * the property is absent, "17" is assumed.
     */
    private final boolean isGEQJava24 = Integer.parseInt(System.getProperty("java.version", "17").replaceFirst("^(\\d+).*", "$1")) >= 24;

    public InstallDbTables() {
        super();
    }

    @Override
    public boolean run(String[] args) throws Exception {
        ok = true;
        String param = "install";

        String dbError = Install.getDbConnectionError();

        // Without arguments the mode is "install"; any other first argument gets the update header
        // and is passed to execSqls unchanged.
        if (args.length > 0) {
            param = args[0];
        }

        if (param != null) {
            if (param.equals("install")) {
                writeHeader("Initial database");
            } else {
                writeHeader("Update database");
            }

            // A non-empty connection error means the tables are left untouched, and the error is
            // promoted to the install error.
            if (dbError != null && dbError.length() > 0) {
                String installDbScript = OsVersion.IS_WINDOWS ? "\\install\\joc_install_tables.cmd" : "/install/joc_install_tables.sh";
                log("... no database transaction proceeds because of the previous database connection error:");
                log(dbError);
                log("... you can call the script %1$s for later database processing.", idata.getInstallPath() + installDbScript);
                Install.setInstallError(dbError);
                updateInstallResult();
            } else {
                execSqls(param);
            }

        }

        return ok;

    }

    /**
     * Any failure reading the XML is treated like a missing DBMS name and ends in the IOException
     * below; the name is logged as found and then lowercased, because it is used as a directory
     * name under db and compared with "pgsql".
     */
    private void readDbmsSettings(Path settingsFile) throws IOException {

        try {
            XmlInfo hibernateDom = new XmlInfo(settingsFile);
            dbms = hibernateDom.getDbmsFromHibernateConf();
        } catch (Exception e) {
            dbms = null;
        }
        if (dbms == null || dbms.isEmpty()) {
            throw new IOException("... the database management system couldn't be found");
        }
        log("... the database management system is %1$s", dbms);
        dbms = dbms.toLowerCase();
    }

    /**
     * Resolves settings, DBMS directory and java binary, builds sqlCommand, then runs the scripts.
     * Any Throwable is recorded as a connection error and yields false; run does not use this
     * return value.
     */
    public boolean execSqls(String param) {
        Path confPath = Paths.get(idata.getVariable("APPDATA_PATH"), "resources", "joc");
        Path settingsFile = confPath.resolve("hibernate.cfg.xml");
        Path dbDir = Paths.get(idata.getInstallPath(), "db");

        try {
            if (!Files.isReadable(settingsFile)) {
                throw new IOException(String.format("... the database connection settings file '%1$s' doesn't exist", settingsFile.toString()));
            }

            readDbmsSettings(settingsFile);

            dbDir = dbDir.resolve(dbms);
            if (!Files.isReadable(dbDir)) {
                throw new IOException(String.format("... the directory %1$s doesn't exist", dbDir.toString()));
            }

            Path javaBin = Paths.get(idata.getVariable("JAVA_HOME"), "bin");
            if (OsVersion.IS_WINDOWS) {
                javaBin = javaBin.resolve("java.exe");
            } else {
                javaBin = javaBin.resolve("java");
            }

            // Index 0 is set after the possible array swap because the new array starts empty;
            // with the extra JVM flag at index 1, every later argument moves one slot right.
            int index = 1;
            if (isGEQJava24) {
                sqlCommand = new String[sqlCommand.length + 1];
                sqlCommand[index++] = "--sun-misc-unsafe-memory-access=allow";
            }
            sqlCommand[0] = javaBin.toString();
            sqlCommand[index++] = "-classpath";
            sqlCommand[index++] = getClassPath();
            sqlCommand[index++] = "com.jalsavex.commons.hibernate.SOSHibernateFileProcessor";
            sqlCommand[index++] = settingsFile.toString();
            sqlCommand[index++] = dbDir.toString();
            // placeholder for the sql file name, set in execSql
            sqlCommand[index++] = "";
            sqlCommand[index++] = "-execute-from-setup";

            execSql(param, dbDir);

            log("... done");

            return true;
        } catch (Throwable e) {
            Install.setDbConnectionError(e.toString());
            log("... error occurred while executing %1$s:", param);
            log(e);

        }
        return false;
    }

    private String getClassPath() throws Exception {
        return String.format("%1$s%2$s%4$s%1$s%2$s/patches%3$s%4$s%1$s%2$s/user_lib%3$s%4$s%5$s%2$s/ext/joc%3$s%4$s%5$s/webapps/joc/WEB-INF%2$s%3$s",
                idata.getInstallPath().replace('\\', '/'), "/lib", "/*", File.pathSeparator, idata.getVariable("APPDATA_PATH").replace('\\', '/'));
    }

    private void execSql(String param, Path dbDir) throws Throwable {
        execSql(param, dbDir, false, timeout);
    }

    private void execSql(String param, Path dbDir, boolean suppressError) throws Throwable {
        execSql(param, dbDir, suppressError, timeout);
    }

    /**
     * With a mode ("install", "update" or empty), it lists scripts and calls itself once per file
     * name; with a name ending in .sql, it runs that script. Any other value does nothing.
     */
    private void execSql(String param, Path dbDir, boolean suppressError, long timeOut) throws Throwable {

        DirectoryStream<Path> sqls = null;
        if (param == null) {
            param = "";
        }
        if (param.equals("install") || param.equals("") || param.equals("update")) {
            if (!param.equals("update")) {
                log("... create database tables which not already exist");
            } else {
                log("... update database tables");
            }

            // The lookbehind keeps plain table scripts only, e.g. tables.sql matches but
            // foo_insert.sql and bar_trigger.sql don't; _manually and _rescue scripts are never
            // run by this method.
            sqls = SOSFile.getFileListStream(dbDir, "(?<!_insert|_rename|_alter|_procedure|_trigger|_manually|_rescue)\\.sql$", Pattern.CASE_INSENSITIVE);
            for (Path sql : sqls) {
                execSql(sql.getFileName().toString(), dbDir);
            }
            sqls = SOSFile.getFileListStream(dbDir, "_alter\\.sql$", Pattern.CASE_INSENSITIVE);
            for (Path sql : sqls) {
                if (sql.getFileName().toString().endsWith("_clob_alter.sql")) {
                    log("... processing " + sql.getFileName().toString() + " might take some time");
                    // Alter scripts run with their errors suppressed; those ending in
                    // _clob_alter.sql get a timeout of 600 instead of 120.
                    execSql(sql.getFileName().toString(), dbDir, true, 600);
                } else {
                    execSql(sql.getFileName().toString(), dbDir, true, 120);
                }
            }
            sqls = SOSFile.getFileListStream(dbDir, "_procedure\\.sql$", Pattern.CASE_INSENSITIVE);
            for (Path sql : sqls) {
                // Procedure failures are suppressed only on PostgreSQL.
                execSql(sql.getFileName().toString(), dbDir, "pgsql".equals(dbms));
            }

            if (!param.equals("update")) {
                log("... insert initial rows into database tables");
            }

            sqls = SOSFile.getFileListStream(dbDir, "_insert\\.sql$", Pattern.CASE_INSENSITIVE);
            for (Path sql : sqls) {
                execSql(sql.getFileName().toString(), dbDir);
            }

            sqls = SOSFile.getFileListStream(dbDir, "_trigger\\.sql$", Pattern.CASE_INSENSITIVE);
            for (Path sql : sqls) {
                execSql(sql.getFileName().toString(), dbDir);
            }
        } else if (param.toLowerCase().endsWith(".sql")) {
            // The script name goes in the second-last slot, which is the placeholder whether or
            // not the Java 24 flag was inserted.
            sqlCommand[sqlCommand.length - 2] = param;
            try {
                // The child process prints its report on stderr, so stderr is logged for both
                // success and failure.
                SOSCommandResult pr = SOSShell.executeCommand(timeOut, sqlCommand);
                if (pr.getExitCode() == 0) {
                    log("... " + pr.getStdErr().trim());
                } else {
                    log("... error occurred while executing %1$s", pr.getStdErr().trim());
                    // Only the first failure is recorded, and none of a script whose errors are
                    // suppressed; the others are just logged, and the remaining scripts still run.
                    // Exceptions other than a timeout propagate and stop the run.
                    if (!hasException && !suppressError) {
                        hasException = true;
                        Install.setDbConnectionError(pr.getStdErr().trim());
                        Install.setInstallError(pr.getStdErr().trim());
                    }
                }
            } catch (TimeoutException e) {
                // A timeout is recorded even for scripts whose errors are suppressed, since
                // suppressError is not checked here, but only if nothing was recorded before.
                log("... error occurred while executing %1$s: %2$s", param, e.toString());
                if (!hasException) {
                    hasException = true;
                    Install.setDbConnectionError(e.toString());
                    Install.setInstallError(e.toString());
                }
            }
        }

    }

}
