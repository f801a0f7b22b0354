/*
 * Places a chosen license file and the bundled js7-license.jar where the current installMode
 * expects them. run first works out a target folder and a jar path. For "joc" both lie under
 * APPDATA_PATH. For "controller" or "agent" the folder is configPath/license, or
 * APPDATA_PATH/config/license when configPath is empty, and the jar goes to lib/user_lib under the
 * install path. storeLicenseJar then writes the jar from the installer's own class path resources.
 * Any failure is logged and run still returns true, so the installation goes on.
 */
package com.jalsavex.izpack.process;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class CopyLicenseFile extends ProcessHelper {

    /**
     * File name used both for the class path resource under resources/ and for the destination
     * jar.
     */
    public static final String licenseJarName = "js7-license.jar";

    @Override
    public boolean run(String[] args) throws Exception {

        Path targetDir = null;
        Path licenseJar = null;

        // Any other mode, or no mode at all, leaves targetDir null, which skips every copy step
        // below.
        if (idata.getVariable("installMode") != null) {
            if (idata.getVariable("installMode").equals("joc")) {
                targetDir = Paths.get(idata.getVariable("APPDATA_PATH"), "resources", "joc", "license");
                licenseJar = Paths.get(idata.getVariable("APPDATA_PATH"), "lib", "ext", "joc", licenseJarName);
            } else if (idata.getVariable("installMode").equals("controller") || idata.getVariable("installMode").equals("agent")) {
                String configPath = idata.getVariable("configPath");
                if (configPath != null && !configPath.isEmpty()) {
                    targetDir = Paths.get(idata.getVariable("configPath"), "license");
                } else {
                    targetDir = Paths.get(idata.getVariable("APPDATA_PATH"), "config", "license");
                }
                licenseJar = Paths.get(idata.getInstallPath(), "lib", "user_lib", licenseJarName);
            }
        }

        String license = idata.getVariable("licenseFile");

        if (targetDir != null) {
            try {
                // An existing jar is overwritten with the bundled copy even when no license file
                // was chosen; a missing jar is only created further down, after a license file has
                // been copied.
                if (Files.exists(licenseJar)) {
                    storeLicenseJar(licenseJar);
                }

                if (license != null && !license.isEmpty()) {
                    writeHeader("Store license file in " + targetDir.toString());

                    Path licenseFile = Paths.get(license);
                    // The license keeps its own file name, e.g. /tmp/my.pem ends up as
                    // targetDir/my.pem.
                    Path targetFile = targetDir.resolve(licenseFile.getFileName());

                    if (!Files.exists(targetDir)) {
                        Files.createDirectories(targetDir);
                    }
                    if (!Files.exists(licenseFile)) {
                        throw new IOException(String.format("%1$s doesn't exist", licenseFile.toString()));
                    }
                    if (Files.isDirectory(licenseFile)) {
                        throw new IOException(String.format("%1$s is not a file", licenseFile.toString()));
                    }
                    if (!Files.isWritable(targetDir)) {
                        throw new IOException(String.format("%1$s isn't writable", targetDir.toString()));
                    }

                    SOSFile.copyFile(licenseFile, targetFile);

                    if (!Files.exists(licenseJar)) {
                        storeLicenseJar(licenseJar);
                    }

                    log("... done");
                }
            } catch (Exception e) {
                log("... error occurred:");
                log(e);
            }
        }
        return true;
    }

    private void storeLicenseJar(Path dest) throws IOException {
        if (dest != null) {
            Path parent = dest.getParent();
            if (!Files.exists(parent)) {
                Files.createDirectories(parent);
            }

            InputStream inStream = null;
            try {
                // A missing resource yields null, and then nothing is written even though the
                // parent folder was already created.
                inStream = getClass().getClassLoader().getResourceAsStream("resources/" + licenseJarName);
                if (inStream != null) {
                    // copy the license jar
                    Files.copy(inStream, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }
}
