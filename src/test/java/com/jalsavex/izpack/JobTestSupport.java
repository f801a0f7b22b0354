/*
 * Base class for job tests. Before each test it resets the static Install state, writes a small
 * variables file into a per-test temp folder and builds fresh install data from it. After each
 * test it closes the process panel log. Subclasses set variables in key/value pairs, run a job
 * class through ProcessPanelWorker, and create plain files or jars under tmp.
 */
package com.jalsavex.izpack;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.panels.process.ProcessPanelWorker;
import com.jalsavex.izpack.util.Install;

import host.Installer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Install data as the installer stand-in fills it, and the jobs started as it starts them.
 */
public abstract class JobTestSupport {

    @TempDir
    protected Path tmp;
    protected InstallData idata;

    @BeforeEach
    void newInstall() throws Exception {
        // Install's fields are static, so an error or flag left by one test would otherwise carry
        // into the next.
        Install.setInstallError(null);
        Install.setDbConnectionError(null);
        Install.isSuccessful = true;
        Install.isAutomatedInstallation = true;
        Path variables = Files.writeString(tmp.resolve("variables.properties"), "APP_NAME=JS7 JOC\nAPP_VER=2.8.0\njavaversion=17\n");
        idata = Installer.createInstallData(variables.toString());
    }

    @AfterEach
    void closeLog() {
        // JUnit runs this even when the test fails, so a log a job opened is closed before the
        // next test.
        ProcessPanelWorker.closeLogfile();
    }

    protected void set(String... keyValues) {
        // Arguments go in pairs. An odd count sets every full pair, then throws on the last key,
        // e.g. set("a","1","b") sets a and then fails.
        for (int i = 0; i < keyValues.length; i += 2) {
            idata.setVariable(keyValues[i], keyValues[i + 1]);
        }
    }

    protected boolean runJob(Class<?> job, String... args) throws Exception {
        // The job is named by its class name, and run's result is returned unchanged.
        return ProcessPanelWorker.run(job.getName(), new Installer.Handler(), idata, args);
    }

    protected static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    protected static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * A jar that holds empty entries of the given names, such as a driver class.
     */
    protected static Path jar(Path file, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        // Each entry is opened and closed at once, so it has no content. The jar stream closes
        // before the file stream, which finishes the archive.
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out)) {
            for (String entry : entries) {
                jar.putNextEntry(new JarEntry(entry));
                jar.closeEntry();
            }
        }
        return file;
    }
}
