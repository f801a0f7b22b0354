/*
 * Exercises jobs that change the file system around an installation: symbolic links for an agent,
 * ownership of the data folders, Jetty's start.ini, and the choice of publish jar for a security
 * level. Each test builds the folders under tmp and sets the installer variables the job reads,
 * then runs the job and checks the files or the links. The ownership test runs only as root, and
 * the security level job works the same on an unpacked web app and inside a war.
 */
package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalsavex.izpack.JobTestSupport;
import com.jalsavex.izpack.util.Install;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FileSystemJobsTest extends JobTestSupport {

    @Test
    void symlinksOfTheArgumentsAndOfTheAgentFolders() throws Exception {
        Path install = Files.createDirectories(tmp.resolve("install/lib"));
        write(install.resolve("b.jar"), "b");
        Path data = Files.createDirectories(tmp.resolve("data"));
        Path logs = Files.createDirectories(tmp.resolve("agentlogs"));
        set("installMode", "agent", "agentPort", "4445", "INSTALL_PATH", tmp.resolve("install").toString(), "APPDATA_PATH", data.toString(),
                "LOGDIR_PATH", tmp.resolve("logs").toString(), "logPath", logs.toString());

        // The arguments are read as link and target pairs in install/lib: a.jar becomes a link to
        // b.jar, while c.jar is not created because its target missing.jar does not exist.
        assertTrue(runJob(CreateSymlinks.class, "a.jar", "b.jar", "c.jar", "missing.jar"));

        // The link's target is stored relative, as the bare name b.jar.
        assertEquals(Paths.get("b.jar"), Files.readSymbolicLink(install.resolve("a.jar")));
        assertFalse(Files.exists(install.resolve("c.jar"), LinkOption.NOFOLLOW_LINKS));
        // The agent mode also links agent_home in the data folder to the install folder and
        // var_<agentPort> in the install folder to the data folder, here var_4445.
        assertEquals(tmp.resolve("install"), Files.readSymbolicLink(data.resolve("agent_home")));
        assertEquals(data, Files.readSymbolicLink(tmp.resolve("install/var_4445")));
        // The data folder's logs entry links to logPath, not to LOGDIR_PATH.
        assertEquals(logs, Files.readSymbolicLink(data.resolve("logs")));
        // The missing target does not count as an install error.
        assertNull(Install.getInstallError());
    }

    @Test
    void ownerOfTheDataFoldersBecomesTheServiceUser() throws Exception {
        // Changing the owner to another user needs root, so the test is skipped for any other
        // user.
        assumeTrue("root".equals(System.getProperty("user.name")));
        Path home = Files.createDirectories(tmp.resolve("home"));
        Path data = Files.createDirectories(home.resolve("js7/data/config"));
        write(data.resolve("controller.conf"), "js7 {}");
        Path install = Files.createDirectories(tmp.resolve("install/lib"));
        set("installMode", "controller", "USER_NAME", "daemon", "USER_HOME", home.toString(), "INSTALL_PATH", tmp.resolve("install")
                .toString(), "APPDATA_PATH", home.resolve("js7/data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString());

        assertTrue(runJob(ChangeOwner.class));

        // Ownership passes to the service user from the file up to home/js7, the folder just below
        // USER_HOME.
        for (Path owned : new Path[] { data.resolve("controller.conf"), data, home.resolve("js7/data"), home.resolve("js7") }) {
            assertEquals("daemon", Files.getOwner(owned).getName(), owned.toString());
        }
        // USER_HOME itself keeps its owner.
        assertEquals("root", Files.getOwner(home).getName());
        // The install folder gets the service user's group.
        assertEquals("daemon", Files.readAttributes(install, PosixFileAttributes.class).group().getName());
        assertNull(Install.getInstallError());
    }

    @Test
    void loggingModuleOfJettyIsCommentedOut() throws Exception {
        Path startIni = write(tmp.resolve("data/start.ini"), "--module=http\n--module=logging\n--module=logging-jetty\n");
        set("APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString());

        assertTrue(runJob(DeactivateJettyModules.class));

        // Only the exact line --module=logging is commented out; --module=logging-jetty, which
        // starts with the same text, is left alone.
        assertEquals("--module=http\n#--module=logging\n--module=logging-jetty\n", read(startIni));
    }

    @Test
    void securityLevelKeepsItsJarInTheWebApp() throws Exception {
        Path lib = Files.createDirectories(tmp.resolve("data/webapps/joc/WEB-INF/lib"));
        Files.createDirectories(tmp.resolve("data/webapps/joc/WEB-INF/classes"));
        // One publish jar for each level, each holding its level name as content.
        for (String level : new String[] { "high", "medium", "low" }) {
            write(lib.resolve("sos-webservices-publish-" + level + "-2.8.0.jar"), level);
        }
        // The settings file sits outside the web app before the job runs.
        write(tmp.resolve("data/resources/joc-settings.properties"), "a=1");
        set("securityLevel", "medium", "APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString());

        assertTrue(runJob(SecurityLevel.class));

        // For medium only the medium jar is kept and the other two are deleted.
        assertTrue(Files.exists(lib.resolve("sos-webservices-publish-medium-2.8.0.jar")));
        assertFalse(Files.exists(lib.resolve("sos-webservices-publish-high-2.8.0.jar")));
        assertFalse(Files.exists(lib.resolve("sos-webservices-publish-low-2.8.0.jar")));
        // The settings file is moved into WEB-INF/classes, so it is gone from data/resources.
        assertEquals("a=1", read(tmp.resolve("data/webapps/joc/WEB-INF/classes/joc-settings.properties")));
        assertFalse(Files.exists(tmp.resolve("data/resources/joc-settings.properties")));
    }

    @Test
    void securityLevelWorksInsideTheWar() throws Exception {
        Path war = tmp.resolve("data/webapps/joc.war");
        Files.createDirectories(war.getParent());
        // Builds the war as a zip file system; the create option makes the zip file on first use.
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + war.toUri()), Map.of("create", "true"))) {
            Files.createDirectories(zip.getPath("WEB-INF/lib"));
            Files.createDirectories(zip.getPath("WEB-INF/classes"));
            for (String level : new String[] { "high", "medium", "low" }) {
                Files.writeString(zip.getPath("WEB-INF/lib/sos-webservices-publish-" + level + "-2.8.0.jar"), level);
            }
        }
        write(tmp.resolve("data/resources/joc-settings.properties"), "a=1");
        set("securityLevel", "HIGH", "APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString());

        // The high jar is kept, so the level matches the lower-case file name regardless of case.
        assertTrue(runJob(SecurityLevel.class));

        // The cast to ClassLoader picks the newFileSystem overload that takes a path and a class
        // loader.
        try (FileSystem zip = FileSystems.newFileSystem(war, (ClassLoader) null)) {
            assertTrue(Files.exists(zip.getPath("WEB-INF/lib/sos-webservices-publish-high-2.8.0.jar")));
            assertFalse(Files.exists(zip.getPath("WEB-INF/lib/sos-webservices-publish-low-2.8.0.jar")));
            assertEquals("a=1", Files.readString(zip.getPath("WEB-INF/classes/joc-settings.properties")));
        }
    }
}
