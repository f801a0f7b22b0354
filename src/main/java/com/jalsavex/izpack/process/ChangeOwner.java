package com.jalsavex.izpack.process;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/**
 * Gives the configured user ownership of the data directory (or its subdirectories), of the
 * install tree when it lies under that user's home, and of the directories created above them. It
 * also sets the user's group on the install tree.
 */
public class ChangeOwner extends ProcessHelper {
    
    @Override
    public boolean run(final String[] args) throws Exception {
        ok = true;
        final Path home = Paths.get(idata.getVariable("USER_HOME"));
        String user = idata.getVariable("USER_NAME");
        final String system_user = System.getProperty("user.name");
        final Path appDataPath = Paths.get(idata.getVariable("APPDATA_PATH"));
        final Path installPath = Paths.get(idata.getInstallPath());
        final Path varLogDir = Paths.get(idata.getVariable("LOGDIR_PATH"));

        log("");
        log(60, "+" + repeat('-', 120));
        log("|   Change owner in %1$s to %2$s", appDataPath.toString(), user);
        log(60, "+" + repeat('-', 120));

        // change owner
        if ("root".equals(user) || system_user.equals(user)) {
            // No ownership change is tried when the target user is root or is the account running
            // the installer.
            log("... nothing to do");
        } else {
            try {
                SOSCommandResult pr = new SOSCommandResult();
                String group = null;
                try {
                    pr = SOSShell.executeCommand(new String[] { "groups", user });
                    // A non-zero exit code or empty output counts as a failed lookup.
                    if (pr.getExitCode() != 0 || pr.getStdOut().trim().length() <= 0) {
                        throw new Exception(pr.getStdErr());
                    }
                    // Keeps the first group after the colon, e.g. "alice : staff wheel" gives
                    // "staff". Output without the "user :" prefix is left unchanged and used
                    // whole.
                    group = pr.getStdOut().trim().replaceFirst('^' + user + "\\s*:\\s*([^ ]+).*$", "$1");
                    log("... the user group of \"%1$s\" is \"%2$s\".", user, group);
                    // From here on, chown gets "user:group", so owner and group are set together.
                    user += ":" + group;
                } catch (final Throwable e) {
                    // The group stays null, so the group walk is skipped and chown gets the bare
                    // user name.
                    log("... the primary user group of \"%1$s\" couldn't find out.", user);
                    log(e);
                }
                try {
                    // set user group
                    if (group != null) {
                        final GroupPrincipal groupPrincipal = FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByGroupName(
                                group);
                        // Walks the install tree without following links and sets the group on
                        // every directory and file.
                        Files.walkFileTree(installPath, new FileVisitor<Path>() {
                            @Override
                            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                                try {
                                    Files.getFileAttributeView(dir, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(
                                            groupPrincipal);
                                } catch (final Exception e) {
                                    log(e);
                                    // A directory whose group cannot be set is skipped together
                                    // with its whole subtree.
                                    return FileVisitResult.SKIP_SUBTREE;
                                }
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                                try {
                                    Files.getFileAttributeView(file, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(
                                            groupPrincipal);
                                } catch (final Exception e) {
                                    log(e);
                                }
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                                return FileVisitResult.CONTINUE;
                            }
                        });
                        // Each ancestor of the install path, up to the root, gets others read and
                        // execute. This lets accounts that are neither owner nor group reach the
                        // install directory.
                        Path installParent = installPath.getParent();
                        while (installParent != null) {
                            setOthersReadExecutePermission(installParent);
                            installParent = installParent.getParent();
                        }
                    }
                } catch (final Exception e) {
                    log("... the user group \"%1$s\" isn't successfully set in \"%2$s\"", group, installPath);
                    log(e);
                }
                // c holds the last exit code for the error message. pr holds the last result,
                // which decides success below.
                int c = 0;
                if ("joc".equals(idata.getVariable("installMode")) && "yes".equals(idata.getVariable("withJettyInstall"))) {
                    pr = SOSShell.executeCommand(120L, new String[] { "chown", "-R", user, appDataPath.toAbsolutePath().toString() });
                    c = pr.getExitCode();
                    if (Files.exists(varLogDir) && c == 0) {
                        pr = SOSShell.executeCommand(120L, new String[] { "chown", "-R", user, varLogDir.toAbsolutePath().toString() });
                        c = pr.getExitCode();
                    }
                    final Path etcDefaultJoc = Paths.get("/etc/default/joc");
                    if (Files.exists(etcDefaultJoc) && c == 0) {
                        pr = SOSShell.executeCommand(new String[] { "chown", user, etcDefaultJoc.toAbsolutePath().toString() });
                        c = pr.getExitCode();
                    }
                } else {
                    // Each subdirectory gets chown -R, but the data directory itself does not.
                    // Once one chown fails, the remaining subdirectories are skipped.
                    for (final Path subDir : SOSFile.getSubDirsStream(appDataPath)) {
                        if (c == 0) {
                            pr = SOSShell.executeCommand(120L, new String[] { "chown", "-R", user, subDir.toAbsolutePath().toString() });
                            c = pr.getExitCode();
                        }
                    }
                }
                // Chowns the data directory itself, then each parent up to but not including the
                // first parent that already existed (home by default). Example: home /home/a, data
                // /home/a/x/y gives y, then /home/a/x, and stops at /home/a.
                if (appDataPath.startsWith(home)) {
                    if (pr.getExitCode() == 0) {
                        pr = SOSShell.executeCommand(new String[] { "chown", user, appDataPath.toAbsolutePath().toString() });
                        c = pr.getExitCode();
                    }
                    Path firstExistParentOfAppDataPath = (Path) idata.getAttribute("firstExistParentOfAppDataPath");
                    if (firstExistParentOfAppDataPath == null) {
                        firstExistParentOfAppDataPath = home;
                    }
                    Path appDataPathParent = appDataPath.getParent();
                    while (pr.getExitCode() == 0 && !appDataPathParent.equals(firstExistParentOfAppDataPath) && appDataPathParent.startsWith(
                            firstExistParentOfAppDataPath)) {
                        pr = SOSShell.executeCommand(new String[] { "chown", user, appDataPathParent.toAbsolutePath().toString() });
                        c = pr.getExitCode();
                        appDataPathParent = appDataPathParent.getParent();
                    }
                }
                if (installPath.startsWith(home)) {
                    if (pr.getExitCode() == 0) {
                        pr = SOSShell.executeCommand(120L, new String[] { "chown", "-R", user, installPath.toAbsolutePath().toString() });
                        c = pr.getExitCode();
                    }
                    Path firstExistParentOfInstallPath = (Path) idata.getAttribute("firstExistParentOfInstallPath");
                    if (firstExistParentOfInstallPath == null) {
                        firstExistParentOfInstallPath = home;
                    }
                    Path installPathParent = installPath.getParent();
                    while (pr.getExitCode() == 0 && !installPathParent.equals(firstExistParentOfInstallPath) && installPathParent.startsWith(
                            firstExistParentOfInstallPath)) {
                        pr = SOSShell.executeCommand(new String[] { "chown", user, installPathParent.toAbsolutePath().toString() });
                        c = pr.getExitCode();
                        installPathParent = installPathParent.getParent();
                    }
                }
                // Only the last command's exit code decides. The exception is just logged below,
                // and run still returns ok.
                if (pr.getExitCode() != 0) {
                    throw new Exception("chown command returns exit code " + c + ": " + pr.getStdErr());
                }
                log("... done");
            } catch (final Throwable e) {
                log("... error occurred:");
                log(e);
            }
        }
        return ok;
    }

    /**
     * Adds others read and execute where missing, and writes permissions only if one was added.
     */
    private void setOthersReadExecutePermission(final Path path) throws IOException {
        final Set<PosixFilePermission> perms = Files.readAttributes(path, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).permissions();
        boolean hasExecutePermission = perms.contains(PosixFilePermission.OTHERS_EXECUTE);
        boolean hasReadPermission = perms.contains(PosixFilePermission.OTHERS_READ);
        if (!hasExecutePermission) {
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        }
        if (!hasReadPermission) {
            perms.add(PosixFilePermission.OTHERS_READ);
        }
        if (!hasReadPermission || !hasExecutePermission) {
            Files.setPosixFilePermissions(path, perms);
        }
    }

}
