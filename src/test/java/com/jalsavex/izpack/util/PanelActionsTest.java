/*
 * Runs the installer's panel actions one at a time on shared installation data and checks the
 * variables, install path, attributes and files each one leaves. Every action runs through the
 * action helper with a new host.Installer.Handler, after set calls that supply the variables it
 * reads. Some expectations depend on the host: the daemon account's home, the user environment,
 * whether /opt is writable, and a non-Windows system.
 */
package com.jalsavex.izpack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.data.PanelAction;
import com.jalsavex.izpack.JobTestSupport;

import host.Installer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class PanelActionsTest extends JobTestSupport {

    private void action(PanelAction action) {
        action.executeAction(idata, new Installer.Handler());
    }

    @Test
    void commonAppDataOfAnUnprivilegedInstall() {
        // The static flag is cleared first so that its being true afterwards can only come from
        // SetCommonAppData.
        Install.isAutomatedInstallation = false;
        set("USER_NAME", "daemon", "USER_HOME", "/nowhere");
        action(new SetCommonAppData());
        assertEquals("no", idata.getVariable("withRootPermissions"));
        // The /nowhere placeholder is replaced by the daemon account's home, /usr/sbin, which also
        // becomes CommonAppData.
        assertEquals("/usr/sbin", idata.getVariable("USER_HOME"));
        assertEquals("/usr/sbin", idata.getVariable("CommonAppData"));
        assertEquals("daemon", idata.getVariable("runningUser"));
        assertEquals(".sh", idata.getVariable("shellExt"));
        assertEquals(".tar.gz", idata.getVariable("archiveExt"));
        assertEquals("17", idata.getVariable("requiredJavaVersion"));
        assertTrue(Install.isAutomatedInstallation);
    }

    @Test
    void privilegedInstallOrRootHasRootPermissions() {
        set("USER_NAME", "daemon", "USER_HOME", "/nowhere");
        // The privileged mode property alone grants root permissions to a non-root user; it is
        // cleared in finally so later tests run without it.
        System.setProperty("izpack.mode", "privileged");
        try {
            action(new SetCommonAppData());
        } finally {
            System.clearProperty("izpack.mode");
        }
        assertEquals("yes", idata.getVariable("withRootPermissions"));

        set("USER_NAME", "root", "USER_HOME", "/root");
        action(new SetCommonAppData());
        assertEquals("yes", idata.getVariable("withRootPermissions"));
        // For root the expected user name is SUDO_USER, then USER, then root, in that order.
        String sudoUser = System.getenv("SUDO_USER") != null && !System.getenv("SUDO_USER").isEmpty() ? System.getenv("SUDO_USER") : System
                .getenv("USER");
        String user = sudoUser != null && !sudoUser.isEmpty() ? sudoUser : "root";
        assertEquals(user, idata.getVariable("USER_NAME"));
        if ("root".equals(user)) {
            assertEquals("/var", idata.getVariable("CommonAppData"));
        }
    }

    @Test
    void rememberedInstallPathIsProposedAgain() throws Exception {
        Path previous = Files.createDirectories(tmp.resolve("opt/js7/controller"));
        set("registerUninstaller", "yes", "INSTALL_PATH", previous.toString(), "installMode", "controller", "USER_HOME", tmp.toString());
        idata.getInfo().setInstallationSubPath("js7/controller");
        action(new RegistryInstallPath());

        set("INSTALL_PATH", "");
        action(new SetDefaultTargetPath());
        // The remembered tmp/opt/js7/controller with sub path js7/controller leads to the proposal
        // tmp/opt/js7.
        assertEquals(tmp.resolve("opt/js7").toString(), idata.getInstallPath());

        // Once the remembered directory is gone it is no longer proposed; the default is
        // js7/controller under /opt, or under tmp when /opt cannot be written.
        Files.delete(previous);
        action(new SetDefaultTargetPath());
        Path base = Files.isWritable(Paths.get("/opt")) ? Paths.get("/opt") : tmp;
        assertEquals(base.resolve("js7/controller").toString(), idata.getInstallPath());
    }

    @Test
    void installPathOfAStandbyController() throws Exception {
        Path install = tmp.resolve("install");
        write(install.resolve("ctl-backup/lib/sos/old.jar"), "old");
        set("installMode", "controller", "controllerId", "Ctl", "isStandby", "yes", "licenseOption", "GPL", "licenseFile", "x.pem",
                "INSTALL_PATH", install + "/./", "UserPathPanelVariable", tmp.resolve("data").toString(), "logPath", "");

        // INSTALL_PATH ends in /./ to show that it is normalized before the standby suffix is
        // added.
        action(new SetInstallPath());

        // A standby controller with id Ctl gets install/ctl-backup and matching data and log paths
        // under the user path; the log path follows because logPath is empty.
        assertEquals(install.resolve("ctl-backup").toString(), idata.getInstallPath());
        assertEquals(tmp.resolve("data/ctl-backup").toString(), idata.getVariable("APPDATA_PATH"));
        assertEquals(tmp.resolve("data/ctl-backup/logs").toString(), idata.getVariable("LOGDIR_PATH"));
        assertEquals("Ctl -backup", idata.getVariable("controllerIdWithSuffix"));
        assertEquals("backup", idata.getVariable("serviceNameSuffix"));
        // GPL needs no license file, so the given one is cleared.
        assertEquals("", idata.getVariable("licenseFile"));
        assertTrue(Files.isDirectory(install.resolve("ctl-backup/lib/sos")));
        assertFalse(Files.exists(install.resolve("ctl-backup/lib/sos/old.jar")));
        // tmp/data does not exist yet, so tmp is the nearest existing parent of the data path.
        assertEquals(tmp, idata.getAttribute("firstExistParentOfAppDataPath"));
    }

    @Test
    void installPathOfTheWebFrontEnd() throws Exception {
        Path install = tmp.resolve("install");
        Path jettyBase = tmp.resolve("jetty_base");
        write(jettyBase.resolve("webapps/joc.war"), "old");
        write(install.resolve("jetty/lib/old.jar"), "old");
        write(install.resolve("jetty/bin/jetty.sh"), "sh");
        set("installMode", "joc", "withJettyInstall", "yes", "jettyBaseDir", jettyBase.toString(), "INSTALL_PATH", install.toString(),
                "runningUser", "daemon", "runningUserHome", "/usr/sbin", "jocTitle", " ", "ordering", "0", "securityLevel", "High",
                "databaseCreateTables", "on");

        action(new SetInstallPath());

        assertEquals(jettyBase.toString(), idata.getVariable("APPDATA_PATH"));
        assertEquals("daemon", idata.getVariable("jettyUser"));
        assertEquals("joc", idata.getVariable("jocClusterId"));
        // A blank title with ordering 0 becomes Primary, and security level High maps to 2.
        assertEquals("Primary", idata.getVariable("jocTitle"));
        assertEquals("2", idata.getVariable("dbSecurityLevel"));
        // With "on" the installer creates the tables, so JOC is told not to.
        assertEquals("byInstaller", idata.getVariable("databaseCreateTables"));
        assertEquals("false", idata.getVariable("createTablesByJoc"));
        // The old war and the distribution's lib folder are removed, while jetty/bin stays.
        assertFalse(Files.exists(jettyBase.resolve("webapps/joc.war")));
        assertFalse(Files.exists(install.resolve("jetty/lib")));
        assertTrue(Files.exists(install.resolve("jetty/bin/jetty.sh")));
    }

    @Test
    void workingDirectoryIsCutFromThePaths() throws Exception {
        String workDir = Paths.get("").toRealPath().toString();
        set("logPath", workDir + "/%LOGS%", "pidFilePath", workDir + "/%logs%", "configFilePath", "/etc/js7", "workPath", workDir);

        action(new SetLogPidFileAndWorkDirectory());

        // The working directory prefix is cut from logPath, leaving %LOGS%; pidFilePath ends
        // empty, configFilePath moves to configPath, and a workPath equal to the working directory
        // becomes empty.
        assertEquals("%LOGS%", idata.getVariable("logPath"));
        assertEquals("", idata.getVariable("pidFilePath"));
        assertEquals("/etc/js7", idata.getVariable("configPath"));
        assertEquals("", idata.getVariable("workPath"));
        assertEquals("", idata.getVariable("javaHome"));
    }

    @Test
    void userPathOfTheAgentFollowsItsPort() {
        set("installMode", "agent", "agentPort", "4445", "CommonAppData", "/var");
        action(new UserPathPanelVariable());
        // For an agent the user path lies below CommonAppData and ends in agent_ plus the port.
        assertEquals("/var/vendor.example/js7/agent_4445", idata.getVariable("UserPathPanelVariable"));

        set("APPDATA_PATH", "/var/data/agent_4445", "agentPort", "4446");
        action(new UserPathPanelVariable());
        // When APPDATA_PATH already names an agent_ folder, only its port follows: agent_4445
        // becomes agent_4446.
        assertEquals("/var/data/agent_4446", idata.getVariable("UserPathPanelVariable"));

        set("installMode", "controller", "APPDATA_PATH", "/var/data/ctl");
        action(new UserPathPanelVariable());
        // A controller gets the parent of APPDATA_PATH.
        assertEquals("/var/data", idata.getVariable("UserPathPanelVariable"));
    }

    @Test
    void serviceAccountIsSplitAndPortJoined() {
        set("installMode", "controller", "serviceAccount", "DOM\\svc", "controllerHost", "", "controllerPort", "4444");
        action(new SetServiceAccountAndPorts());
        // The source literal is DOM\svc: the part before the backslash is the domain, after it the
        // user; with an empty host the HTTP port is the port alone.
        assertEquals("DOM", idata.getVariable("serviceDomain"));
        assertEquals("svc", idata.getVariable("serviceUser"));
        assertEquals("4444", idata.getVariable("controllerHttpPort"));

        set("installMode", "agent", "serviceAccount", "svc", "agentHost", "host", "agentPort", "4445");
        action(new SetServiceAccountAndPorts());
        // An account without a domain clears serviceAccount, and a host is joined to its port as
        // host:4445.
        assertEquals("", idata.getVariable("serviceAccount"));
        assertEquals("host:4445", idata.getVariable("agentHttpPort"));
    }

    @Test
    void databasePortFollowsTheDbms() {
        set("databaseDbms", "pgsql", "databaseDbmsDefault", "mysql", "databasePort", "3306");
        action(new UpdateDatabaseDefaultPort());
        // Switching from the default mysql to pgsql replaces 3306 with 5432 and makes pgsql the
        // default.
        assertEquals("5432", idata.getVariable("databasePort"));
        assertEquals("pgsql", idata.getVariable("databaseDbmsDefault"));

        set("databasePort", "5433");
        // The DBMS now equals its default, so the user's port 5433 is kept.
        action(new UpdateDatabaseDefaultPort());
        assertEquals("5433", idata.getVariable("databasePort"));
    }

    @Test
    void jettyBaseDefaultsToItsSubstitutedDefault() {
        set("INSTALL_PATH", "/opt/js7/joc", "jettyBaseDir", "", "jettyBaseDirDefault", "${INSTALL_PATH}/jetty_base", "withRootPermissions",
                "no");
        action(new SetJettyBaseDirectory());
        assertEquals("/opt/js7/joc/jetty_base", idata.getVariable("jettyBaseDir"));
        assertEquals("no", idata.getVariable("withJocInstallAsDaemon"));

        set("jettyBaseDir", "/var/js7/./base/");
        action(new SetJettyBaseDirectory());
        // A given directory is normalized: /./ and the trailing slash are dropped.
        assertEquals("/var/js7/base", idata.getVariable("jettyBaseDir"));
    }

    @Test
    void jettyOptionsAreParsed() {
        set("jettyOptions", "-Xmx1g -Dfoo=a b -Djetty.base=/x -Dbar=1", "jettyOptXms", "-Xms128m", "jettyOptXmx", "-Xmx1024m", "jettyOptXss",
                "-Xss1024k");
        action(new SetJettyOptions());
        // Splitting before each " -D" keeps "-Dfoo=a b" whole, and comparing sets ignores order;
        // -Xmx1g and -Djetty.base are removed.
        assertEquals(new HashSet<>(Arrays.asList("-Dfoo=a b", "-Dbar=1")), new HashSet<>(Arrays.asList(idata.getVariable("jettyOptions").split(
                " (?=-D)"))));
        // The size fields keep only the number: -Xms128m gives 128, -Xss1024k gives 1024.
        assertEquals("128", idata.getVariable("jettyOptionXms"));
        assertEquals("1024", idata.getVariable("jettyOptionXmx"));
        assertEquals("1024", idata.getVariable("jettyOptionXss"));
    }

    @Test
    void installInformationIsRenamed() throws Exception {
        write(tmp.resolve(".installationinformation"), "info");
        set("INSTALL_PATH", tmp.toString(), "installInformationName", ".installationinformation_ctl");
        action(new RenameInstallInformation());
        assertEquals("info", read(tmp.resolve(".installationinformation_ctl")));
        assertFalse(Files.exists(tmp.resolve(".installationinformation")));
        assertEquals("", idata.getVariable("renameInstallInformationError"));
    }

    @Test
    void procRunArchitectureOutsideWindowsIsX86() {
        action(new WindowsProcRunChooser());
        assertEquals("x86", idata.getVariable("windowsProcRunArch"));
    }

    @Test
    void successIsLostByAnErrorAndDriverCopiesAreCleaned() throws Exception {
        // The driver's URL is turned into a path so its existence on disk can be checked, and
        // SetSuccess is expected to delete it.
        Path driverFile = Paths.get(Install.getDriverFile("org.h2.Driver").toURI());
        assertTrue(Files.exists(driverFile));
        action(new SetSuccess());
        assertTrue(idata.isInstallSuccess());
        assertFalse(Files.exists(driverFile));

        // The static connection error makes the next SetSuccess report failure.
        Install.setDbConnectionError("java.sql.SQLException: refused");
        action(new SetSuccess());
        assertFalse(idata.isInstallSuccess());
    }
}
