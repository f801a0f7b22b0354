/*
 * Configures the JOC web application for the chosen security level by deleting the two publish
 * library jars that don't match the "securityLevel" variable and moving the settings properties
 * file from the resources folder into WEB-INF/classes. When joc.war exists but has no extracted
 * WEB-INF directory, the work happens inside the war through a zip file system. Otherwise it
 * happens in the extracted webapps/joc tree. Any failure is logged and recorded as an install
 * error instead of being rethrown, so run returns true even when a step fails.
 */
package com.jalsavex.izpack.process;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class SecurityLevel extends ProcessHelper {
    
    private static final String JOC_WAR_FILE_NAME = "joc.war";
    private static final String JOC_SETTINGS_FILE_NAME = "joc-settings.properties";

    @Override
    public boolean run(String[] args) throws Exception {

        try {
            writeHeader("Set Security Level: " + this.idata.getVariable("securityLevel"));
            
            Path jettyBase = Paths.get(idata.getVariable("APPDATA_PATH"));
            
            Path webApps = jettyBase.resolve("webapps");
            Path webInf = webApps.resolve("joc/WEB-INF");
            Path srcSettingsFile = jettyBase.resolve("resources/" + JOC_SETTINGS_FILE_NAME);
            Path jocWar = webApps.resolve(JOC_WAR_FILE_NAME);

            // work inside the war file if it is not yet extracted
            FileSystem warFileSystem = null;
            // If neither the war nor WEB-INF exists, the directory paths are used and the file
            // operations below fail into the logging catch.
            if (Files.exists(jocWar) && !Files.exists(webInf)) {
                // A null class loader lets the JDK choose the installed zip provider; changes made
                // through this file system reach joc.war only when it is closed in the finally
                // block.
                warFileSystem = FileSystems.newFileSystem(jocWar, (ClassLoader) null);
            }
            try {
                String version = this.idata.getInfo().getAppVersion();
                
                // Both branches yield a Path, so the deletes below work the same on the extracted
                // tree and inside the war.
                Path libDir = (warFileSystem == null) ? webInf.resolve("lib") :  warFileSystem.getPath("WEB-INF", "lib");
                
                // Any value other than HIGH or MEDIUM keeps the low jar, e.g. "medium" deletes the
                // high and low jars. deleteIfExists makes a repeated run harmless.
                switch (this.idata.getVariable("securityLevel").toUpperCase()) {
                case "HIGH" :
                    Files.deleteIfExists(libDir.resolve("sos-webservices-publish-medium-" + version + ".jar"));
                    Files.deleteIfExists(libDir.resolve("sos-webservices-publish-low-" + version + ".jar"));
                    break;
                case "MEDIUM" : 
                    Files.deleteIfExists(libDir.resolve("sos-webservices-publish-high-" + version + ".jar"));
                    Files.deleteIfExists(libDir.resolve("sos-webservices-publish-low-" + version + ".jar"));
                    break;
                default :
                    Files.deleteIfExists(libDir.resolve("sos-webservices-publish-high-" + version + ".jar"));
                    Files.deleteIfExists(libDir.resolve("sos-webservices-publish-medium-" + version + ".jar"));
                    break;
                }
                Path classesDir = (warFileSystem == null) ? webInf.resolve("classes") :  warFileSystem.getPath("WEB-INF", "classes");
                // The source file is gone after the move, so a second run fails here and is
                // logged; an existing target is overwritten.
                Files.move(srcSettingsFile, classesDir.resolve(JOC_SETTINGS_FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
                this.log("... done");
                
            } catch (Exception e) {
                throw e;
            } finally {
                // Closing the zip file system is what writes the changes into joc.war; errors
                // while closing are ignored.
                if (warFileSystem != null && warFileSystem.isOpen()) {
                    try {
                        warFileSystem.close();
                    } catch (Exception e) {
                        // nothing to do
                    }
                }
            }
        } catch (Exception e) {
            // log(e) also sets the install error and writes return code 1 to install-result.log.
            this.log("... failed");
            this.log(e);
        }

        return true;
    }
}
