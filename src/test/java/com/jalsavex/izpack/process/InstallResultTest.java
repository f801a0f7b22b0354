/*
 * Exercises the two final steps of an install: copying the install log into the process panel's
 * log and deciding from install-result.log and Install's static error whether the install
 * succeeded. Install.isSuccessful is static and keeps its value across runs, so a test that
 * changes it sets it back before the next case.
 */
package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsavex.izpack.JobTestSupport;
import com.jalsavex.izpack.util.Install;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class InstallResultTest extends JobTestSupport {

    @Test
    void installLogGoesIntoTheProcessLog() throws Exception {
        Path logs = tmp.resolve("logs");
        write(logs.resolve("install.log"), "installMode = joc\ndatabaseDbms = h2\n");
        write(logs.resolve("install-result.log"), "return_code = 1\n");
        set("LOGDIR_PATH", logs.toString());

        // The job appends install.log to the file stored under the processPanelLogFile attribute.
        assertTrue(runJob(LogInstallData.class));

        File processLog = (File) idata.getAttribute("processPanelLogFile");
        String log = read(processLog.toPath());
        assertTrue(log.contains("|   Summary of install data\n"));
        assertTrue(log.contains("installMode = joc\ndatabaseDbms = h2\n"));
        // install.log is deleted after it has been copied.
        assertFalse(Files.exists(logs.resolve("install.log")));
        // The result log is rewritten with return code 0, even though it held 1, and names the
        // process log file.
        assertEquals(List.of("return_code = 0", "install_log = " + processLog.getName()), Files.readAllLines(logs.resolve("install-result.log")));
    }

    @Test
    void lastProcessMarksAFailedInstall() throws Exception {
        Path logs = tmp.resolve("logs");
        write(logs.resolve("install-result.log"), "return_code = 0\n");
        set("LOGDIR_PATH", logs.toString());
        assertTrue(runJob(LastProcess.class));
        // Return code 0 and no install error mark the install as successful.
        assertTrue(Install.isSuccessful);

        write(logs.resolve("install-result.log"), "return_code = 1\n");
        // Return code 1 only clears isSuccessful; the job itself still returns true.
        assertTrue(runJob(LastProcess.class));
        assertFalse(Install.isSuccessful);

        // Resets the static flag that the previous step cleared.
        Install.isSuccessful = true;
        write(logs.resolve("install-result.log"), "return_code = 0\n");
        Install.setInstallError("java.io.IOException: broken");
        // A recorded install error makes the job return false even with return code 0.
        assertFalse(runJob(LastProcess.class));
        assertFalse(Install.isSuccessful);
        // The result log is rewritten with return code 1.
        assertEquals("return_code = 1", Files.readAllLines(logs.resolve("install-result.log")).get(0));
    }
}
