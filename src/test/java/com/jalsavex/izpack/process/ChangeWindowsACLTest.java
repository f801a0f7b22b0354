package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsavex.izpack.JobTestSupport;
import com.jalsavex.izpack.util.Install;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Windows only; here just the part that runs anywhere: the data folder is made, and one in the home
 * of the installing user is left as it is.
 */
class ChangeWindowsACLTest extends JobTestSupport {

    @Test
    void dataFolderInTheUsersHomeIsLeftAsItIs() throws Exception {
        set("installMode", "agent", "USER_NAME", "user", "USER_HOME", tmp.toString(), "serviceAccount", "", "APPDATA_PATH", tmp.resolve(
                "data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString(), "configPath", tmp.resolve("data/config").toString());

        assertTrue(runJob(ChangeWindowsACL.class));

        assertTrue(Files.isDirectory(tmp.resolve("data")));
        assertNull(Install.getInstallError());
    }
}
