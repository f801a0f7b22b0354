/*
 * Links the installation, data and log folders to each other with symbolic links after an
 * installation. run collects link-to-target pairs in a map from two sources: pairs given as
 * arguments, and, in agent and controller modes, folder variables that lie outside the data
 * folder. It also makes cross links between the install and data folders when setupHasTwoPaths
 * finds them separate, and a logs link when the log folder is under /var/log. Every link goes
 * through createSymlink, which logs instead of throwing and clears nothingToDo, so run can report
 * when no link was attempted.
 */
package com.jalsavex.izpack.process;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CreateSymlinks extends ProcessHelper {

    /**
     * Cleared by the first createSymlink call, even one that fails, so "nothing to do" appears
     * only when no link was attempted at all.
     */
    private boolean nothingToDo = true;

    @Override
    public boolean run(String[] args) throws Exception {
        ok = true;
        Path symlink = null;
        Path target = null;
        Path installDir = Paths.get(idata.getInstallPath());
        Path appDataDir = Paths.get(idata.getVariable("APPDATA_PATH"));
        Path logDir = Paths.get(idata.getVariable("LOGDIR_PATH"));
        
        Path libPath = installDir.resolve("lib");

        String installDirSymName = "controller_home";
        String appDataDirSymName = "controller_data";
        // Path.startsWith compares whole name elements, so /var/log/js7 matches while /var/logs
        // does not.
        boolean flgVarLog = logDir.startsWith("/var/log");
        // Keyed by link path, so a later put for the same link replaces the earlier target; the
        // HashMap gives no fixed order for creating the links.
        Map<Path, Path> paths = new HashMap<Path, Path>();

        //create symlinks passed as argument
        int argsLength = args.length;
        // Arguments are read as link,target pairs, and a trailing unpaired argument is ignored.
        // Names not starting with / resolve against installDir/lib, so foo.jar bar.jar becomes
        // lib/foo.jar -> lib/bar.jar. A pair is kept only if its target exists.
        for (int i = 0; i < argsLength; i += 2) {
            if (i + 1 < argsLength) {
                if(args[i].startsWith("/")) {
                    symlink = Paths.get(args[i]);
                }else {
                    symlink = libPath.resolve(args[i]);
                }
                if(args[i+1].startsWith("/")) {
                    target = Paths.get(args[i+1]);
                }else {
                    target = libPath.resolve(args[i+1]);
                }
                if(Files.exists(target)) {
                    paths.put(symlink, target);
                }
            }
        }

        boolean flgSetupHasTwoPaths = setupHasTwoPaths(installDir, appDataDir);

        // The checks run in sequence, and a later match overrides names set by an earlier one;
        // modes that match none keep the controller_home and controller_data defaults.
        if (idata.getVariable("installMode") != null) {
            if (idata.getVariable("installMode").contains("jade")) {
                installDirSymName = "jade_home";
                appDataDirSymName = "jade_data";
            }
            if (idata.getVariable("installMode").contains("joc")) {
                installDirSymName = "joc_home";
                appDataDirSymName = "jetty_base";
            }
            if (idata.getVariable("installMode").equals("agent")) {
                installDirSymName = "agent_home";
                // E.g. agentPort 4445 gives a link named var_4445 inside the install folder.
                appDataDirSymName = "var_" + idata.getVariable("agentPort");
                String logPath = idata.getVariable("logPath");
                if (logPath != null && !logPath.isEmpty()) {
                    Path logPathObj = Paths.get(logPath);
                    // Only folders placed outside the data folder get a link inside it;
                    // toAbsolutePath first resolves a relative value against the working
                    // directory.
                    if (!logPathObj.toAbsolutePath().startsWith(appDataDir) && Files.exists(logPathObj)) {
                        paths.put(appDataDir.resolve("logs"), logPathObj);
                    }
                }
                String pidFilesDir = idata.getVariable("pidFilePath");
                if (pidFilesDir != null && !pidFilesDir.isEmpty()) {
                    Path pidFiles = Paths.get(pidFilesDir);
                    if (!pidFiles.toAbsolutePath().startsWith(appDataDir) && Files.exists(pidFiles)) {
                        paths.put(appDataDir.resolve("pidfiles"), pidFiles);
                    }
                }
                String configDir = idata.getVariable("configPath");
                if (configDir != null && !configDir.isEmpty()) {
                    Path configFiles = Paths.get(configDir);
                    if (!configFiles.toAbsolutePath().startsWith(appDataDir) && Files.exists(configFiles)) {
                        paths.put(appDataDir.resolve("config"), configFiles);
                    }
                }
            }
            if (idata.getVariable("installMode").equals("controller")) {
                installDirSymName = "controller_home";
                appDataDirSymName = "var";
                String logPath = idata.getVariable("logPath");
                if (logPath != null && !logPath.isEmpty()) {
                    Path logPathObj = Paths.get(logPath);
                    if (!logPathObj.toAbsolutePath().startsWith(appDataDir) && Files.exists(logPathObj)) {
                        paths.put(appDataDir.resolve("logs"), logPathObj);
                    }
                }
                String pidFilesDir = idata.getVariable("pidFilePath");
                if (pidFilesDir != null && !pidFilesDir.isEmpty()) {
                    Path pidFiles = Paths.get(pidFilesDir);
                    if (!pidFiles.toAbsolutePath().startsWith(appDataDir) && Files.exists(pidFiles)) {
                        paths.put(appDataDir.resolve("pidfiles"), pidFiles);
                    }
                }
                String configDir = idata.getVariable("configPath");
                if (configDir != null && !configDir.isEmpty()) {
                    Path configFiles = Paths.get(configDir);
                    if (!configFiles.toAbsolutePath().startsWith(appDataDir) && Files.exists(configFiles)) {
                        paths.put(appDataDir.resolve("config"), configFiles);
                    }
                }
            }
        }

        writeHeader("Create some symlinks");

        // Each folder gets a link back to the other, e.g. APPDATA/agent_home -> install folder and
        // installDir/var_4445 -> APPDATA.
        if (flgSetupHasTwoPaths) {
            createSymlink(appDataDir.resolve(installDirSymName), installDir);
            createSymlink(installDir.resolve(appDataDirSymName), appDataDir);
        }

        // Created only when appDataDir/logs is absent. In agent or controller mode, a logs entry
        // from logPath in the map is handled afterwards and replaces this link if it points
        // elsewhere.
        if (flgVarLog) {
            Path appDataLogDir = appDataDir.resolve("logs");
            if (!Files.exists(appDataLogDir)) {
                createSymlink(appDataLogDir, logDir, false);
            }

        }

        for (Path key : paths.keySet()) {
            createSymlink(key, paths.get(key));
        }

        if (nothingToDo) {
            log("... nothing to do");
        }
        return ok;
    }

    private boolean createSymlink(Path link, Path dest) {
        return createSymlink(link, dest, false);
    }

    /**
     * Create a symlink <b>link</b> to <b>dest</b>.
     * 
     * @param link
     *            : Path to the symlink to create
     * @param dest
     *            : Path to the symlink's target
     * @param useRelativePath
     *            : true creates a link with a relative path.
     * @return always true; errors are only logged
     */
    private boolean createSymlink(Path link, Path dest, boolean useRelativePath) {

        try {
            nothingToDo = false;
            // A missing target is logged together with the link, then raised so the outer catch
            // logs it; no dangling link is created.
            if (!Files.exists(dest)) {
                log("... trying to create symlink %n%1$s%n    -> %2$s", link.toString(), dest.toString());
                throw new NoSuchFileException(String.format("The symlink target %1$s doesn't exist.", dest.toString()));
            }
            // A target in the same folder as the link is stored relative, e.g. lib/a.jar ->
            // lib/b.jar is stored as b.jar.
            if (!useRelativePath && link.getParent().equals(dest.getParent())) {
                useRelativePath = true;
            }
            if (useRelativePath) {
                try {
                    // relativize throws when one path is absolute and the other is not; the target
                    // then stays as given.
                    dest = link.getParent().relativize(dest);
                } catch (Exception e) {
                }
            }

            log("... trying to create symlink %n%1$s%n    -> %2$s", link.toString(), dest.toString());
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(link)) {
                Path linkPointsTo = Files.readSymbolicLink(link);
                // Compared as strings, so an existing absolute link to the same place as a new
                // relative target counts as different and is replaced.
                if (linkPointsTo.toString().equals(dest.toString())) {
                    log("... already exists.");
                    return true;
                }
                try {
                    // A symlink that points elsewhere is removed so it can be recreated with the
                    // new target.
                    Files.delete(link);
                } catch (NoSuchFileException ee) {
                    log("%1$s is a broken symlink (-> %2$s).%nPlease delete it manually and restart the installation.", link.toString(), dest.toString());
                    throw ee;
                }
            }
            // A real file or folder at the link path is left untouched; only a message is logged.
            if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    Files.createSymbolicLink(link, dest);
                    log("... done.");
                } catch (FileAlreadyExistsException e) {
                    log("... already exists.");
                }
            } else {
                log("A %1$s '%2$s' already exists.%nSymlink cannot be created.", Files.isDirectory(link, LinkOption.NOFOLLOW_LINKS) ? "folder" : "file",
                        link.toString());
            }
        } catch (Exception e) {
            log(e.getClass().getSimpleName() + ":");
            log(e);
        }
        return true;
    }

    /** check if both dirs exist and the appdata dir lies outside the installation dir
     * 
     * @param installDir
     * @param appDataDir
     */
    private boolean setupHasTwoPaths(Path installDir, Path appDataDir) {
        try {
            // A missing path, or a path that is not a folder, on either side means no cross links
            // are created.
            if (!Files.isDirectory(installDir) || !Files.isDirectory(appDataDir)) {
                return false;
            }

            // In case the user_dir existed before and is a JUNCTION this will
            // return true
            return !appDataDir.toRealPath().startsWith(installDir.toRealPath());
        } catch (Exception e) {
            // toRealPath fails for paths that vanished or cannot be resolved; such setups are
            // treated as having a single path.
            return false;
        }
    }
}
