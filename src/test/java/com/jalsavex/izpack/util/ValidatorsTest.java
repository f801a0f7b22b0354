/*
 * Calls each validator directly on the shared installation data and compares its status and
 * message id, as the validate helper formats them, with the case set up just before. Several tests
 * change one variable after another so each earlier problem is removed and the next check shows.
 * Previous installations are faked with the object stream that installationInformation writes;
 * unwritable paths use /proc, and an unresolvable host uses the reserved .invalid domain.
 */
package com.jalsavex.izpack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.api.installer.DataValidator;
import com.izforge.izpack.api.installer.DataValidator.Status;
import com.jalsavex.izpack.JobTestSupport;

import host.Installer;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ValidatorsTest extends JobTestSupport {

    /**
     * Status and message id, as the installer shows them.
     */
    private String validate(DataValidator validator) {
        Status status = validator.validateData(idata);
        // OK stands alone, ERROR adds the error id and WARNING the warning id, for example
        // "WARNING license.validation.warning2".
        return status + (status == Status.ERROR ? " " + validator.getErrorMessageId() : status == Status.WARNING ? " " + validator
                .getWarningMessageId() : "");
    }

    /**
     * An installation information file as IzPack writes it: the installed packs, then the variables.
     */
    private void installationInformation(Path dir, String appDataPath) throws Exception {
        Files.createDirectories(dir);
        Properties variables = new Properties();
        variables.setProperty("INSTALL_PATH", dir.toString());
        variables.setProperty("APPDATA_PATH", appDataPath);
        // The empty pack list is written before the variables; the order matters to anything
        // reading the stream back.
        try (OutputStream out = Files.newOutputStream(dir.resolve(".installationinformation")); ObjectOutputStream objOut = new ObjectOutputStream(
                out)) {
            objOut.writeObject(new ArrayList<Object>());
            objOut.writeObject(variables);
        }
    }

    @Test
    void updateNeedsAReadablePreviousInstallation() throws Exception {
        set("installMode", "update", "INSTALL_PATH", tmp.resolve("install").toString(), "USER_NAME", "root", "USER_HOME", "/root");
        // Nothing exists at INSTALL_PATH, so no previous installation is found and the count is 0.
        assertEquals("ERROR install.notexist.error", validate(new LookForPreviousInstallationValidator()));
        assertEquals("0", idata.getVariable("numOfPrevInstallations"));

        // A file that is no Java object stream counts as incomplete, and the install error names
        // its directory.
        write(tmp.resolve("install/.installationinformation"), "not an object stream");
        assertEquals("ERROR install.incomplete.error", validate(new LookForPreviousInstallationValidator()));
        assertTrue(Install.getInstallError().contains(tmp.resolve("install").toString()));

        // A readable file whose APPDATA_PATH does not exist is incomplete as well.
        installationInformation(tmp.resolve("install"), tmp.resolve("gone").toString());
        assertEquals("ERROR install.incomplete.error", validate(new LookForPreviousInstallationValidator()));

        installationInformation(tmp.resolve("install"), Files.createDirectories(tmp.resolve("data")).toString());
        set("withRestartJS", "false");
        assertEquals("OK", validate(new LookForPreviousInstallationValidator()));
        assertEquals("1", idata.getVariable("numOfPrevInstallations"));
        // The attribute holds the data path as a Path, not a string.
        assertEquals(tmp.resolve("data"), idata.getAttribute("APPDATA_PATH"));
    }

    @Test
    void previousControllerReachesSetInstallPath() throws Exception {
        Path data = Files.createDirectories(tmp.resolve("data/ctl"));
        installationInformation(tmp.resolve("install/ctl"), data.toString());
        set("installMode", "controller", "INSTALL_PATH", tmp.resolve("install").toString(), "controllerId", "ctl", "UserPathPanelVariable", data
                .toString());

        assertEquals("OK", validate(new LookForPreviousInstallationValidator()));
        // The validator looks below INSTALL_PATH and lists the single previous controller at
        // tmp/install/ctl.
        assertEquals(List.of(tmp.resolve("install/ctl")), idata.getAttribute("foundInstallations"));

        // SetInstallPath, run after the validator, takes that folder as install path and its
        // recorded APPDATA_PATH.
        new SetInstallPath().executeAction(idata, new Installer.Handler());
        assertEquals(tmp.resolve("install/ctl").toString(), idata.getInstallPath());
        assertEquals(data.toString(), idata.getVariable("APPDATA_PATH"));
    }

    @Test
    void agentNeedsWriteAccess() {
        set("installMode", "agent", "INSTALL_PATH", "/proc/1/js7/agent", "APPDATA_PATH", tmp.resolve("data").toString());
        // /proc admits no new folders, so the agent fails the access check.
        assertEquals("ERROR access.validation.error", validate(new LookForPreviousInstallationValidator()));
    }

    @Test
    void networkChainStopsAtTheFirstFailure() throws Exception {
        set("installMode", "controller", "controllerId", "a/b", "controllerHost", "", "INSTALL_PATH", tmp.resolve("install").toString(),
                "APPDATA_PATH", tmp.resolve("data").toString(), "USER_NAME", "root", "runningUser", "daemon");
        // The id a/b fails first; each later step removes one problem so the next one shows: port
        // in use, unwritable path, unknown user.
        assertEquals("ERROR service.id.valid", validate(new NetworkValidator()));

        try (ServerSocket inUse = new ServerSocket(0)) {
            set("controllerId", "ctl", "controllerPort", String.valueOf(inUse.getLocalPort()));
            assertEquals("ERROR hostport.validation.error", validate(new NetworkValidator()));
        }
        set("controllerPort", String.valueOf(freePort()), "INSTALL_PATH", "/proc/1/js7");
        assertEquals("ERROR access.validation.error", validate(new NetworkValidator()));

        set("INSTALL_PATH", tmp.resolve("install").toString());
        assertEquals("OK", validate(new NetworkValidator()));
        // A passing run also stores the running user's home, /usr/sbin for daemon.
        assertEquals("/usr/sbin", idata.getVariable("runningUserHome"));

        set("runningUser", "no-such-user-js7");
        assertEquals("ERROR user.validation.error", validate(new NetworkValidator()));
    }

    /**
     * The port was free when the socket closed; another process can still take it before the
     * validator runs.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void schedulerIdMustBeGivenWithoutSpecialCharacters() {
        set("installMode", "controller", "controllerId", "");
        // For a controller an empty id fails and controller-1 passes; an agent ignores
        // controllerId, so even a|b passes.
        assertEquals("ERROR service.id.valid", validate(new SchedulerIdValidator()));
        set("controllerId", "controller-1");
        assertEquals("OK", validate(new SchedulerIdValidator()));
        set("installMode", "agent", "controllerId", "a|b");
        assertEquals("OK", validate(new SchedulerIdValidator()));
    }

    @Test
    void hostMustResolveAndPortBeFree() throws Exception {
        set("installMode", "agent", "agentHost", "no-such-host.invalid", "agentPort", String.valueOf(freePort()));
        // The .invalid domain never resolves, so the free port does not help.
        assertEquals("ERROR hostport.validation.error", validate(new HostPortValidator()));
        set("agentHost", "localhost");
        assertEquals("OK", validate(new HostPortValidator()));
        set("agentPort", "port");
        assertEquals("ERROR hostport.validation.error", validate(new HostPortValidator()));
        set("installMode", "joc");
        assertEquals("OK", validate(new HostPortValidator()));
    }

    @Test
    void nearestExistingFoldersMustBeWritable() {
        set("INSTALL_PATH", tmp.resolve("a/b/c").toString(), "UserPathPanelVariable", "/proc/1/data");
        // The paths do not exist, so their nearest existing folders are checked; for the user path
        // that is /proc/1, which is not writable.
        assertEquals("ERROR access.validation.error", validate(new AccessValidator()));
        set("APPDATA_PATH", tmp.resolve("data").toString());
        // Once APPDATA_PATH is set it is checked instead of UserPathPanelVariable, and its nearest
        // existing folder, tmp, is writable.
        assertEquals("OK", validate(new AccessValidator()));
    }

    @Test
    void licenseValidatorWarnsAndGoesOn() throws Exception {
        set("licenseOption", "GPL", "licenseFile", "/x.pem");
        assertEquals("OK", validate(new SchedulerLicenseValidator()));
        assertEquals("", idata.getVariable("licenseFile"));

        set("licenseOption", "Commercial", "licenseFile", tmp.resolve("missing.pem").toString());
        // A missing or non-certificate file only warns, and the file is cleared each time.
        assertEquals("WARNING license.validation.warning2", validate(new SchedulerLicenseValidator()));
        assertEquals("", idata.getVariable("licenseFile"));

        Path notACertificate = write(tmp.resolve("license.txt"), "no certificate");
        set("licenseFile", notACertificate.toString());
        assertEquals("WARNING license.validation.warning3", validate(new SchedulerLicenseValidator()));
        assertEquals("", idata.getVariable("licenseFile"));
    }

    @Test
    void windowsAccountPassesOutsideWindows() {
        set("serviceAccount", ".\\nobody");
        // Outside Windows the account passes unchecked and validServiceAccount stays unset.
        assertEquals("OK", validate(new WindowsAccountValidator()));
        assertEquals(null, idata.getVariable("validServiceAccount"));
    }
}
