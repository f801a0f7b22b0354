package com.jalsavex.izpack.process;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Grants the Windows service account modify access to the data directory. With no service account,
 * LocalSystem and the installing user get it instead. For agent and controller installs, it also
 * grants access on config, log and pid paths outside that directory.
 */
public class ChangeWindowsACL extends ProcessHelper {
    
    /**
     * Well-known SID of LocalSystem, resolved to its local name through wmic.
     */
    private final static String SID_LOCAL_SYSTEM = "S-1-5-18";
    
    /**
     * Read, write, delete and execute, but no WRITE_ACL or WRITE_OWNER. The account can use the
     * files but not change their permissions or ownership.
     */
    private final Set<AclEntryPermission> modAccess = EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_ACL,
            AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.WRITE_NAMED_ATTRS,
            AclEntryPermission.APPEND_DATA, AclEntryPermission.DELETE, AclEntryPermission.SYNCHRONIZE, AclEntryPermission.EXECUTE);
    /**
     * Set only on directories, so new children inherit the entry.
     */
    private final Set<AclEntryFlag> inheritflags = EnumSet.of(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);
    private boolean accessProcessed = false;
    
    @Override
    public boolean run(final String[] args) throws Exception {
        ok = true;
        final Path appDataPath = Paths.get(idata.getVariable("APPDATA_PATH"));
        final String installMode = idata.getVariable("installMode");
        
        setACLsForWindowsServiceAccountRecursive(appDataPath);
        
        if ("agent".equals(installMode) || "controller".equals(installMode)) {
            // Paths inside the data directory are skipped, since the call above already walked it.
            setACLsForWindowsServiceAccountRecursive(idata.getVariable("configPath"), appDataPath);
            setACLsForWindowsServiceAccountRecursive(idata.getVariable("logPath"), appDataPath);
            setACLsForWindowsServiceAccountRecursive(idata.getVariable("pidFilePath"), appDataPath);
        }
        
        // Always true; failures are only logged.
        return true;
    }
    
    /**
     * True when dir lies under the installer's home and the account equals USER_NAME, ignoring
     * case and any "DOMAIN\" prefix. With a null principal, USER_NAME is compared with itself, so
     * only the home check counts.
     */
    private boolean directoryIsHomeOfPrincipal(final Path dir, final UserPrincipal principal) {
        String serviceUser = idata.getVariable("USER_NAME");
        if (principal != null) {
            serviceUser = principal.getName().replaceFirst("^[^\\\\]+\\\\(.*)$", "$1");
        }
        final Path home = Paths.get(idata.getVariable("USER_HOME"));
        if (dir.startsWith(home) && idata.getVariable("USER_NAME").equalsIgnoreCase(serviceUser)) {
            return true;
        }
        return false;
    }
    
    private boolean setACLsForWindowsServiceAccountRecursive(final Path path) {
        try {
            if (!Files.exists(path)) {
                // Created first so the ACL can be set before the application makes the directory.
                Files.createDirectories(path);
            }
            UserPrincipal principal = null;
            UserPrincipal principal2 = null;
            principal = getWindowsAccount(idata.getVariable("serviceAccount"));
            if (directoryIsHomeOfPrincipal(path, principal)) {
                return true;
            }
            // Fallback accounts: LocalSystem by name and the installing user as a local account.
            if (principal == null) {
                principal = getWindowsAccount(getLocalSystemFromSID());
                principal2 = getWindowsAccount(".\\" + idata.getVariable("USER_NAME"));
            }
            if (principal == null && principal2 == null) {
                return false;
            }
            // With the fallback accounts, a directory inside the installer's home is left as it
            // is.
            if (principal2 != null && directoryIsHomeOfPrincipal(path, null)) {
                return true;
            }
            callHeader(path.toString());
            if (!Files.isDirectory(path)) {
                log("... %1$s is not a directory.", path.toString());
                return false;
            }
            return setModAccessRecursive(path, principal, principal2);
        } catch (final IOException e) {
            log(e);
        }
        return false;
    }
    
    private boolean setACLsForWindowsServiceAccountRecursive(final String dir, final Path defaultParentDir) {
        if (dir != null && !dir.isEmpty()) {
            final Path path = Paths.get(dir);
            if (defaultParentDir != null && path.startsWith(defaultParentDir)) {
                return true;
            }
            return setACLsForWindowsServiceAccountRecursive(path);
        }
        return true;
    }
    
    private void callHeader(final String dir) {
        writeHeader("Set ACLs in " + dir);
    }
    
    /**
     * An existing entry covers the new one if it has the same principal and type and at least its
     * flags and permissions. Extra rights do not matter.
     */
    private boolean hasAccess(final AclEntry aclEntry, final List<AclEntry> aclEntries) {
        return aclEntries.stream().filter(entry -> entry.principal().equals(aclEntry.principal())).filter(entry -> entry.type().equals(aclEntry.type()))
                .filter(entry -> entry.flags().containsAll(aclEntry.flags())).filter(entry -> entry.permissions().containsAll(aclEntry.permissions()))
                .count() > 0;
    }
    
    private boolean setAccess(final Path path, final UserPrincipal account, final Set<AclEntryPermission> permissions) throws IOException {
        AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
        AclEntry.Builder builder = AclEntry.newBuilder();
        builder.setPrincipal(account);
        builder.setType(AclEntryType.ALLOW);
        builder.setPermissions(permissions);
        if (Files.isDirectory(path)) {
            builder.setFlags(inheritflags);
        }
        AclEntry newEntry = builder.build();
        List<AclEntry> aclEntries = aclView.getAcl();
        if (!hasAccess(newEntry, aclEntries)) {
            try {
                // Prepended; the whole list is written back, so existing entries are kept.
                aclEntries.add(0, newEntry);
                aclView.setAcl(aclEntries);
                return true;
            } catch (final IOException e) {
                log("error with adding ACL %1$s%nfor %2$s", newEntry.toString(), path.toString());
                throw e;
            }
        }
        return false;
    }
    
    private boolean setAccessRecursive(final Path path, final UserPrincipal account, final Set<AclEntryPermission> permissions) throws IOException {
        
        // Starts the flag from the root's result; the walk can only set it to true. The walk
        // visits the root again, but hasAccess then finds the entry.
        accessProcessed = setAccess(path, account, permissions);
        
        Files.walkFileTree(path, new FileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (Files.isSymbolicLink(dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                if (setAccess(dir, account, permissions)) {
                    accessProcessed = true;
                }
                final String subDirName = dir.getFileName().toString();
                // These directories get their own entry, but their contents are not walked.
                if (subDirName.equals("temp") || subDirName.equals("tmp") || subDirName.equals("logs") || subDirName.equals("live")) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                final int numOfPathElemes = dir.getNameCount();
                // Direct children of a "config" directory get an entry but are not descended into,
                // except private and executable. The count check guards getName(n - 2).
                if (numOfPathElemes > 1 && dir.getName(numOfPathElemes - 2).toString().equals("config") && !subDirName.equals("private")
                        && !subDirName.equals("executable")) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }
            
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                try {
                    if (Files.isSymbolicLink(file)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (setAccess(file, account, permissions)) {
                        accessProcessed = true;
                    }
                } catch (final Exception e) {
                    // File errors are logged and the walk goes on. An error on a directory ends
                    // the whole walk.
                    log(e);
                    return FileVisitResult.CONTINUE;
                }
                return FileVisitResult.CONTINUE;
            }
            
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }
            
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }
        });
        return accessProcessed;
    }
    
    /**
     * True if any non-null account got a new entry anywhere.
     */
    private boolean setModAccessRecursive(final Path path, UserPrincipal... accounts) throws IOException {
        boolean ret = false;
        for (final UserPrincipal account : accounts) {
            if (account != null) {
                System.out.println("set ACLs for " + account.getName());
                if (setAccessRecursive(path, account, modAccess)) {
                    log("... set read/write access for Windows service account in %n'%1$s'", path.toString());
                    ret = true;
                }
            }
        }
        if (!ret) {
            log("... nothing to do");
        }
        return ret;
    }
    
    private String getPrincipalNameFromSID(final String sid) {
        SOSCommandResult pr = new SOSCommandResult();
        final String[] dbs = { "group", "sysaccount" };
        try {
            for (final String db : dbs) {
                // Looks up the SID in the group table, then the sysaccount table; the first clean
                // answer wins. The regex keeps the text after the first '=' up to the line end.
                pr = SOSShell.executeCommand(new String[] { "wmic", db, "where", "sid='" + sid + "'", "get", "name", "/format:value" });
                if (pr.getExitCode() == 0 && pr.getStdErr().trim().length() == 0) {
                    return pr.getStdOut().trim().replaceFirst("[^=]+=([^\r\n]*)", "$1");
                }
            }
        } catch (final Throwable e) {
            // On any error, and also when neither table answers, the result is null.
            log(e.toString());
            return null;
        }
        return null;
    }
    
    private String getLocalSystemFromSID() {
        return getPrincipalNameFromSID(SID_LOCAL_SYSTEM);
    }
}
