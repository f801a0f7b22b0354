/*
 * Panel action that settles the install path, the data path (APPDATA_PATH) and the user path for
 * the controller, agent or JOC install modes. It removes library, web and database folders left
 * from a previous install and sets several mode-specific variables. At the end it creates the
 * install directory, records the nearest existing parent of the install and data paths, and
 * decides LOGDIR_PATH. Controller and agent modes also run SetLogPidFileAndWorkDirectory, after
 * APPDATA_PATH has been set.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.process.SOSFile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class SetInstallPath implements PanelAction {

    @Override
    public void initialize(PanelActionConfiguration pac) {
    }

    public void executeAction(InstallData idata, AbstractUIHandler ah) {
        Path appDataPath = null;
        boolean controllerMode = false;
        boolean agentMode = false;
        boolean jocMode = false;
        if (idata.getVariable("installMode") != null) {
            // The modes are matched exactly, so any other installMode value skips all
            // mode-specific work but still reaches the common steps at the end.
            controllerMode = idata.getVariable("installMode").equals("controller");
            agentMode = idata.getVariable("installMode").equals("agent");
            jocMode = idata.getVariable("installMode").equals("joc");
        }

        idata.setVariable("timeZone", TimeZone.getDefault().getID());

        if (!"Commercial".equals(idata.getVariable("licenseOption"))) {
            idata.setVariable("licenseFile", "");
        }

        if (OsVersion.IS_UNIX) {
            if ("no".equals(idata.getVariable("withRootPermissions"))) {
                idata.setVariable("installAsDaemon", "no");
            }
        } else if (OsVersion.IS_WINDOWS) {
            if (idata.getVariable("validServiceAccount") != null) {
                idata.setVariable("serviceAccount", idata.getVariable("validServiceAccount"));
            }
        }

        Path installPath = SOSFile.normalizePath(idata.getInstallPath());
        idata.setInstallPath(installPath.toString());
        // This records the install path before the controller branch appends the controller id
        // folder.
        idata.setAttribute("originalInstallPath", installPath.toString());

        appDataPath = SOSFile.normalizePath((Path) idata.getAttribute("APPDATA_PATH"));
        if (appDataPath != null) {
            idata.setVariable("APPDATA_PATH", appDataPath.toString());
        }

        Path userPath = SOSFile.normalizePath(idata.getVariable("UserPathPanelVariable"));
        if (userPath != null) {
            idata.setVariable("UserPathPanelVariable", userPath.toString());
        } else {
            // When no user path is set, the normalized install path serves as the base.
            userPath = installPath;
        }

        if (controllerMode) {
            String controllerId = idata.getVariable("controllerId");
            idata.setVariable("controllerIdWithSuffix", controllerId);

            boolean isStandby = "yes".equals(idata.getVariable("isStandby"));
            // Example: controllerId "Prod" in standby gives the folder "prod-backup" and
            // controllerIdWithSuffix "Prod -backup". An empty serviceNameSuffix defaults to
            // "backup".
            String extInstallPath = controllerId.toLowerCase();
            if (isStandby) {
                if (idata.getVariable("serviceNameSuffix") == null || idata.getVariable("serviceNameSuffix").isEmpty()) {
                    idata.setVariable("serviceNameSuffix", "backup");
                }
                extInstallPath += "-backup";
                idata.setVariable("controllerIdWithSuffix", controllerId + " -backup");
            }

            // If the user path already equals the data path, which includes the id folder, it is
            // moved up one level. Otherwise the resolve below would nest the id folder twice, for
            // example /data/prod/prod instead of /data/prod.
            if (appDataPath != null && appDataPath.equals(userPath)) {
                userPath = userPath.getParent();
                idata.setVariable("UserPathPanelVariable", userPath.toString());
            }

            // When the INSTALL_PATH attribute is set, it replaces the install path as the base to
            // which the id folder is appended.
            Path installP = (Path) idata.getAttribute("INSTALL_PATH");
            if (installP != null) {
                installPath = SOSFile.normalizePath(installP);
            }
            installPath = installPath.resolve(extInstallPath);
            appDataPath = userPath.resolve(extInstallPath);
            idata.setInstallPath(installPath.toString());
            idata.setVariable("APPDATA_PATH", appDataPath.toString());

            new SetLogPidFileAndWorkDirectory().executeAction(idata, ah);

            // Each cleanup call passes true as retainRootFolder. The wrapper swallows failures, so
            // one failed delete does not stop the others.
            deleteFolderFromPreviousInstall(installPath.resolve("lib/sos"), true);
            deleteFolderFromPreviousInstall(installPath.resolve("lib/3rd-party"), true);
            deleteFolderFromPreviousInstall(installPath.resolve("lib/jdbc"), true);
            deleteFolderFromPreviousInstall(installPath.resolve("lib/patches"), true);
            deleteFolderFromPreviousInstall(appDataPath.resolve("config/patches"), true);
            deleteFolderFromPreviousInstall(installPath.resolve("lib/ext"), true);

        } else if (agentMode) {
            // Unlike a controller, an agent's data path is the user path itself, with no id folder
            // appended.
            appDataPath = userPath;
            idata.setVariable("APPDATA_PATH", appDataPath.toString());

            new SetLogPidFileAndWorkDirectory().executeAction(idata, ah);

            deleteFolderFromPreviousInstall(installPath.resolve("lib/sos"), true);
            deleteFolderFromPreviousInstall(installPath.resolve("lib/3rd-party"), true);
            deleteFolderFromPreviousInstall(installPath.resolve("lib/jdbc"), true);
            deleteFolderFromPreviousInstall(installPath.resolve("lib/patches"), true);
            deleteFolderFromPreviousInstall(appDataPath.resolve("config/patches"), true);
            deleteFolderFromPreviousInstall(installPath.resolve("yade/lib/sos"), true);
            deleteFolderFromPreviousInstall(installPath.resolve("yade/lib/3rd-party"), true);
            deleteFolderFromPreviousInstall(installPath.resolve("yade/lib/patches"), true);

        } else if (jocMode) {
            if ("no".equals(idata.getVariable("withJettyInstall"))) {
                try {
                    // Without a bundled Jetty, the data path is install/jetty_base. toRealPath
                    // throws when that folder does not exist, and the install path is used
                    // instead.
                    appDataPath = installPath.resolve("jetty_base").toRealPath();
                } catch (Exception e) {
                    appDataPath = installPath;
                }
            } else {
                appDataPath = SOSFile.normalizePath(idata.getVariable("jettyBaseDir"));
            }
            idata.setVariable("APPDATA_PATH", appDataPath.toString());
            idata.setVariable("UserPathPanelVariable", appDataPath.toString());

            if (OsVersion.IS_WINDOWS) {
                idata.setVariable("jettyUser", "");
                idata.setVariable("jettyUserHome", "");
            } else {
                idata.setVariable("jettyUser", idata.getVariable("runningUser"));
                idata.setVariable("jettyUserHome", idata.getVariable("runningUserHome"));
            }

            boolean asApiServer = "yes".equals(idata.getVariable("asApiServer"));
            if (asApiServer) {
                idata.setVariable("jocClusterId", "api");
            } else {
                idata.setVariable("jocClusterId", "joc");

                // An empty or blank title defaults to "Primary" when ordering is "0" and to
                // "Secondary" otherwise. The API server variant skips this step.
                if (idata.getVariable("jocTitle").trim().isEmpty()) {
                    if ("0".equals(idata.getVariable("ordering"))) {
                        idata.setVariable("jocTitle", "Primary");
                    } else {
                        idata.setVariable("jocTitle", "Secondary");
                    }
                }
            }

            // The level is upper-cased first, so "medium" maps to "1". Any unlisted value maps to
            // "0".
            switch (idata.getVariable("securityLevel").toUpperCase()) {
            case "HIGH":
                idata.setVariable("dbSecurityLevel", "2");
                break;
            case "MEDIUM":
                idata.setVariable("dbSecurityLevel", "1");
                break;
            default:
                idata.setVariable("dbSecurityLevel", "0");
            }

            // The value "on" is stored as "byInstaller", and only "byJoc" makes createTablesByJoc
            // "true".
            if ("on".equals(idata.getVariable("databaseCreateTables"))) {
                idata.setVariable("databaseCreateTables", "byInstaller");
            }

            boolean createTablesByJoc = "byJoc".equals(idata.getVariable("databaseCreateTables"));
            idata.setVariable("createTablesByJoc", createTablesByJoc ? "true" : "false");

            try {
                Files.deleteIfExists(appDataPath.resolve("webapps/joc.war"));
            } catch (IOException e) {
            }

            deleteFolderFromPreviousInstall(appDataPath.resolve("WEB-INF"));
            deleteFolderFromPreviousInstall(appDataPath.resolve("webapps/joc"));
            deleteFolderFromPreviousInstall(installPath.resolve("db"));
            deleteFolderFromPreviousInstall(installPath.resolve("lib/patches"), true);
            // Deletes files in lib whose names end in ".jar".
            deleteFilesFromPreviousInstall(installPath.resolve("lib"), "\\.jar$", 0);
            deleteFolderFromPreviousInstall(appDataPath.resolve("db"), true);
            deleteFolderFromPreviousInstall(appDataPath.resolve("patches"));
            deleteFolderFromPreviousInstall(appDataPath.resolve("archive"));
            deleteFolderFromPreviousInstall(appDataPath.resolve("reporting/app"));
            deleteFolderFromPreviousInstall(appDataPath.resolve("reporting/tmp"));

            if ("yes".equals(idata.getVariable("withJettyInstall"))) {
                Path jettyFolder = installPath.resolve("jetty");
                Path binFolder = jettyFolder.resolve("bin");

                // Every Jetty subfolder except bin is deleted as a whole, with retainRootFolder
                // false. Regular files directly under jetty are not touched.
                DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {

                    @Override
                    public boolean accept(Path file) throws IOException {
                        return (Files.isDirectory(file) && !file.equals(binFolder));
                    }
                };
                
                try (DirectoryStream<Path> subFolders = Files.newDirectoryStream(jettyFolder, filter)) {
                    subFolders.forEach(path -> deleteFolderFromPreviousInstall(path));
                } catch (IOException e) {
                }
            }
        }

        try {
            // A failure to create the directory is ignored, so later steps may see a missing
            // install path.
            Files.createDirectories(installPath);
        } catch (IOException e) {
        }
        
        // These attributes hold the nearest existing ancestor of each path, or null when none
        // exists.
        idata.setAttribute("firstExistParentOfInstallPath", getFirstExistParentDir(installPath));
        idata.setAttribute("firstExistParentOfAppDataPath", getFirstExistParentDir(appDataPath));

        Path logDir = SOSFile.normalizePath(idata.getVariable("logDir"));
        Path logPath = SOSFile.normalizePath(idata.getVariable("logPath"));
        
        Path objVarLogDir = Paths.get("/var/log/");
        // The default log directory is data path/logs. If that is a symbolic link, its target as
        // read from the link is used, and it may be relative.
        Path objLogDir = appDataPath.resolve("logs");
        
        if (Files.isSymbolicLink(objLogDir)) { 
            try {
                Path pointsTo = Files.readSymbolicLink(objLogDir);
                idata.setVariable("LOGDIR_PATH", pointsTo.toString());
            } catch (IOException e) {
                idata.setVariable("LOGDIR_PATH", objLogDir.toString());
            }
        } else {
            idata.setVariable("LOGDIR_PATH", objLogDir.toString());
        }

        // Path.startsWith compares whole name elements, so /var/log/js7 matches but /var/logs does
        // not. This override applies only on Unix when /var/log exists and the installer runs as
        // root.
        if (OsVersion.IS_UNIX 
                && logDir != null 
                && logDir.startsWith("/var/log/") 
                && Files.isDirectory(objVarLogDir) 
                && System.getProperty("user.name").equals("root") ) {
            idata.setVariable("LOGDIR_PATH", logDir.toString());
        }

        // An explicit logPath overrides both the earlier choices, so it has the highest precedence
        // for LOGDIR_PATH.
        if (logPath != null) {
            idata.setVariable("LOGDIR_PATH", logPath.toString());
        }
    }

    private void deleteFolderFromPreviousInstall(Path folder) {
        deleteFolderFromPreviousInstall(folder, false);
    }

    private void deleteFolderFromPreviousInstall(Path folder, boolean retainRootFolder) {
        try {
            SOSFile.deleteFolder(folder, retainRootFolder);
        } catch (Exception e) {
        }
    }

    private void deleteFilesFromPreviousInstall(Path folder, String regexp, int flag) {
        try {
            SOSFile.deleteFiles(folder, regexp, flag);
        } catch (Exception e) {
        }
    }

    /**
     * Walks up through the parents until one exists. Example: for /opt/a/b with only /opt present,
     * the result is /opt; a null input returns null.
     */
    private Path getFirstExistParentDir(Path dir) {
        while (dir != null) {
            if (Files.exists(dir)) {
                break;
            }
            dir = dir.getParent();
        }
        return dir;
    }

}
