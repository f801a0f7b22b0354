/*
 * Runs the InstallJettyBase job and the Jetty and Java validators against a scratch Jetty base,
 * then checks the files and variables they leave. jocInstall builds INSTALL_PATH with a link to a
 * Jetty distribution, a jetty_base holding -example resources and a shiro.ini, and the variables
 * the job reads. Each test adds its own old files or variables before the call under test.
 */
package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.api.installer.DataValidator;
import com.izforge.izpack.api.installer.DataValidator.Status;
import com.jalsavex.izpack.JobTestSupport;
import com.jalsavex.izpack.util.Install;
import com.jalsavex.izpack.util.JavaValidator;
import com.jalsavex.izpack.util.JettyInstallValidator;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JettyJobsTest extends JobTestSupport {

    private Path jettyBase;

    @BeforeEach
    void jocInstall() throws Exception {
        Path install = Files.createDirectories(tmp.resolve("install"));
        // INSTALL_PATH/jetty must resolve to a real Jetty distribution, taken from the
        // jetty.home.dir system property, so the test needs that property and a file system that
        // allows symbolic links.
        Files.createSymbolicLink(install.resolve("jetty"), Paths.get(System.getProperty("jetty.home.dir")).toAbsolutePath());
        // Creating jetty_base/etc in one call also creates jetty_base, which the next line keeps
        // as the base.
        jettyBase = Files.createDirectories(tmp.resolve("jetty_base/etc"));
        jettyBase = jettyBase.getParent();
        // Only the -example forms of these two resources exist, so the install test can see them
        // copied to their real names; shiro.ini exists so that its removal can be checked.
        write(jettyBase.resolve("resources/joc/joc.properties-example"), "title = \n");
        write(jettyBase.resolve("resources/joc/log4j2.xml-example"), "<Configuration/>\n");
        write(jettyBase.resolve("resources/joc/shiro.ini"), "[users]\n");
        set("installMode", "joc", "INSTALL_PATH", install.toString(), "APPDATA_PATH", jettyBase.toString(), "LOGDIR_PATH", tmp.resolve("logs")
                .toString(), "jettyServiceName", "joc", "withRootPermissions", "no", "USER_NAME", "root", "jettyUser", "root", "jettyUserHome",
                tmp.resolve("home").toString(), "jettyOptions", "-Dfoo=bar", "jettyOptionXmx", "512");
    }

    @Test
    void newJettyBaseGetsItsModulesAndResources() throws Exception {
        assertTrue(runJob(InstallJettyBase.class, "install"));

        assertNull(Install.getInstallError());
        for (String ini : new String[] { "ee11-deploy.ini", "http.ini", "rewrite.ini", "console-capture.ini", "server.ini" }) {
            assertTrue(Files.exists(jettyBase.resolve("start.d/" + ini)), ini);
        }
        // The newlines around the setting make it match only as a whole line, not inside a
        // commented or longer one.
        assertTrue(read(jettyBase.resolve("start.d/http-config.ini")).contains("\njetty.httpConfig.sendServerVersion=false\n"));
        assertTrue(Files.exists(jettyBase.resolve("etc/jetty-rewrite-rules.xml")));
        assertEquals("title = \n", read(jettyBase.resolve("resources/joc/joc.properties")));
        assertEquals("<Configuration/>\n", read(jettyBase.resolve("resources/joc/log4j2.xml")));
        assertTrue(Files.exists(jettyBase.resolve("resources/joc/metrics-auth.properties-example")));
        assertFalse(Files.exists(jettyBase.resolve("resources/joc/shiro.ini")));
        // jettyOptions "-Dfoo=bar" and jettyOptionXmx "512" become the first line of .jocrc in
        // jettyUserHome: JAVA_OPTIONS="-Dfoo=bar -Xmx512m ${JAVA_OPTIONS}".
        assertTrue(read(tmp.resolve("home/.jocrc")).startsWith("JAVA_OPTIONS=\"-Dfoo=bar -Xmx512m ${JAVA_OPTIONS}\"\n"));
    }

    @Test
    void oldSettingsAreCarriedOver() throws Exception {
        write(jettyBase.resolve("start.ini"), "--module=https,ssl\n--module=deploy\njetty.ssl.port=48446\n"
                + "jetty.sslContext.keyStorePassword=secret\n");
        // The attribute marks the base as coming from an older Jetty, so start.ini is split into
        // start.d files: the ssl port goes to ssl.ini, https.ini is made, and the http module is
        // left commented out.
        idata.setAttribute("oldJettyMainVersion", 9);

        assertTrue(runJob(InstallJettyBase.class, "install"));

        assertNull(Install.getInstallError());
        assertFalse(Files.exists(jettyBase.resolve("start.ini")));
        assertTrue(read(jettyBase.resolve("start.d/ssl.ini")).contains("\njetty.ssl.port=48446\n"));
        assertTrue(read(jettyBase.resolve("start.d/http.ini")).contains("# --modules=http"));
        assertTrue(Files.exists(jettyBase.resolve("start.d/https.ini")));
        try (var files = Files.list(jettyBase)) {
            assertFalse(files.anyMatch(f -> f.getFileName().toString().contains("backup")));
        }
    }

    @Test
    void updateRefreshesTheResources() throws Exception {
        // The old path points one level up and the pattern uses the named ISO8601 format; update
        // rewrites both and adds a trailing newline.
        write(jettyBase.resolve("resources/joc/log4j2.xml"), "<File fileName=\"../logs/joc.log\" pattern=\"%d{ISO8601}\"/>");

        assertTrue(runJob(InstallJettyBase.class, "update"));

        assertEquals("<File fileName=\"logs/joc.log\" pattern=\"%d{yyyy-MM-dd'T'HH:mm:ss,SSSX}\"/>\n", read(jettyBase.resolve(
                "resources/joc/log4j2.xml")));
        assertTrue(Files.exists(jettyBase.resolve("resources/joc/joc.properties")));
        assertFalse(Files.exists(jettyBase.resolve("resources/joc/shiro.ini")));
        // Unlike install, update creates no start.d.
        assertFalse(Files.exists(jettyBase.resolve("start.d")));
    }

    /**
     * Any status other than OK is shown with the error message id.
     */
    private String validate(DataValidator validator) {
        Status status = validator.validateData(idata);
        return status == Status.OK ? "OK" : status + " " + validator.getErrorMessageId();
    }

    @Test
    void jettyPortMustBeFreeUnlessJocRuns() throws Exception {
        set("withJettyInstall", "yes", "jettyBaseDir", jettyBase.toString(), "runningUser", "root", "jettyOptions",
                "-Xmx1g -Dfoo=bar -Djetty.base=/x", "jettyOptionXmx", "", "jettyOptXmx", "");
        // Closing the socket at the end of the block leaves its port free for the validation that
        // follows.
        try (ServerSocket free = new ServerSocket(0)) {
            set("jettyPort", String.valueOf(free.getLocalPort()));
        }
        // The validator also rewrites the options: -Xmx1g and -Djetty.base leave jettyOptions, the
        // empty heap field ends as 512 and the stack size is filled in.
        assertEquals("OK", validate(new JettyInstallValidator()));
        assertEquals("-Dfoo=bar", idata.getVariable("jettyOptions"));
        assertEquals("512", idata.getVariable("jettyOptionXmx"));
        assertEquals("-Xss1024KB", idata.getVariable("jettyOptXss"));

        try (ServerSocket inUse = new ServerSocket(0)) {
            set("jettyPort", String.valueOf(inUse.getLocalPort()));
            assertEquals("ERROR jetty.port.validation.error", validate(new JettyInstallValidator()));

            // A pid file holding this running process's id makes the validator answer the busy
            // port with the update message id.
            write(jettyBase.resolve("jetty.pid"), String.valueOf(ProcessHandle.current().pid()));
            assertEquals("ERROR jetty.validation.warning.update", validate(new JettyInstallValidator()));
        }

        set("jettyBaseDir", tmp.resolve("install/jetty").toString());
        // A Jetty base equal to the Jetty distribution under INSTALL_PATH is refused.
        assertEquals("ERROR jettyinstall.validation.error2", validate(new JettyInstallValidator()));
    }

    @Test
    void javaHomeMustMeetTheRequiredVersion() throws Exception {
        // The JVM named by java.home must meet version 17 for the first check to pass.
        idata.getInfo().setJavaVersion("17");
        set("JAVA_HOME", "/nowhere", "javaHome", System.getProperty("java.home"));
        assertEquals("OK", validate(new JavaValidator()));

        // A fake java that only prints an old version string to standard error; its major version,
        // 8, lands in javaValidationError. Setting POSIX permissions needs a POSIX file system.
        Path oldJava = write(tmp.resolve("java8/bin/java"), "#!/bin/sh\necho 'java version \"1.8.0_202\"' >&2\n");
        Files.setPosixFilePermissions(oldJava, PosixFilePermissions.fromString("rwxr-xr-x"));
        set("javaHome", tmp.resolve("java8").toString());
        assertEquals("ERROR java.validation.error", validate(new JavaValidator()));
        assertEquals("8", idata.getVariable("javaValidationError"));

        set("javaHome", tmp.resolve("jetty_base").toString());
        // jetty_base exists but has no bin/java, which gives a different message id than a
        // directory that does not exist.
        assertEquals("ERROR java.validation.error.home", validate(new JavaValidator()));

        set("javaHome", tmp.resolve("missing").toString());
        assertEquals("ERROR java.validation.error.exist", validate(new JavaValidator()));
    }
}
