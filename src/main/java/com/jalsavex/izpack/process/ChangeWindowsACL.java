/*
 * Grants a Windows account read, write and delete access on the installer's data directory and,
 * for agent or controller installs, on the config, log and pid directories outside it. run
 * resolves the service account from installer variables. When that fails, it falls back to the
 * account resolved from the LocalSystem SID plus the installing user. For each account,
 * setAccessRecursive adds an inheritable ALLOW entry to the root and walks the tree, skipping
 * symbolic links and some subdirectories. The shared accessProcessed field records whether any
 * entry was added. Paths under USER_HOME are left alone when the account matches USER_NAME.
 */
package com.jalsavex.izpack.process;

import com.sun.jna.platform.win32.Advapi32Util;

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

public class ChangeWindowsACL extends ProcessHelper {

    /**
     * Resolved to an account name through Advapi32Util rather than using a fixed name.
     */
    private static final String SID_LOCAL_SYSTEM = "S-1-5-18";

    /**
     * Covers read, write, append, delete and execute but not WRITE_ACL or WRITE_OWNER, so the
     * account cannot change permissions or ownership.
     */
    private final Set<AclEntryPermission> modAccess = EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_ACL, AclEntryPermission.READ_NAMED_ATTRS,
            AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.APPEND_DATA,
            AclEntryPermission.DELETE, AclEntryPermission.SYNCHRONIZE, AclEntryPermission.EXECUTE);

    /**
     * Set only on directory entries, so the entry is inherited by files and subdirectories created
     * beneath them later.
     */
    private final Set<AclEntryFlag> inheritflags = EnumSet.of(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);

    /**
     * Shared between setAccessRecursive and its anonymous visitor; each walk resets it by
     * assigning the root's setAccess result.
     */
    private boolean accessProcessed = false;

    @Override
    public boolean run(String[] args) throws Exception {
        ok = true;

        // APPDATA_PATH must be set; Paths.get throws on a null string.
        Path appDataPath = Paths.get(idata.getVariable("APPDATA_PATH"));
        String installMode = idata.getVariable("installMode");
        
        // The data directory is always processed, and its result is ignored; run returns true
        // whatever happens.
        setACLsForWindowsServiceAccountRecursive(appDataPath);
        if ("agent".equals(installMode) || "controller".equals(installMode)) {
            // Paths already under APPDATA_PATH are skipped, because the call above has walked
            // them.
            setACLsForWindowsServiceAccountRecursive(idata.getVariable("configPath"), appDataPath);
            setACLsForWindowsServiceAccountRecursive(idata.getVariable("logPath"), appDataPath);
            setACLsForWindowsServiceAccountRecursive(idata.getVariable("pidFilePath"), appDataPath);
        }

        return true;
    }
    
    /**
     * Strips a "DOMAIN\" prefix from the principal name, so "HOST\svc" becomes "svc". Returns true
     * only when dir lies under USER_HOME and that name equals USER_NAME ignoring case. With a null
     * principal, USER_NAME is compared with itself, so only the home-prefix test decides.
     */
    private boolean directoryIsHomeOfPrincipal(Path dir, UserPrincipal principal) {
        // check if dir is home directory of service user => if yes then service account has already r/w access
        String serviceUser = idata.getVariable("USER_NAME");
        if (principal != null) {
            serviceUser = principal.getName().replaceFirst("^[^\\\\]+\\\\(.*)$", "$1");
        }
    	Path home = Paths.get(idata.getVariable("USER_HOME"));
        if (dir.startsWith(home) && idata.getVariable("USER_NAME").equalsIgnoreCase(serviceUser)) {
            return true;
        }
        return false;
    }

    private boolean setACLsForWindowsServiceAccountRecursive(Path path) {

        try {
            if (!Files.exists(path)) {
                // The directory is created first so permissions can be set before the product
                // writes into it.
                Files.createDirectories(path);
            }

            String hostname = idata.getVariable("HOST_NAME");
            UserPrincipal localUserPrincipal = null;
            // A null result means the configured account could not be resolved and triggers the
            // fallback below.
            UserPrincipal principal = ProcessHelper.getWindowsAccount(idata.getVariable("serviceAccount"), hostname);

            if (directoryIsHomeOfPrincipal(path, principal)) {
                return true;
            }
            
            if (principal == null) {
                // fall back to LocalSystem and the current user
                principal = ProcessHelper.getWindowsAccount(getLocalSystemFromSID(), hostname);
                // The ".\" prefix names an account on the local machine.
                localUserPrincipal = ProcessHelper.getWindowsAccount(".\\" + idata.getVariable("USER_NAME"), hostname);
            }
            
            // Gives up only when neither fallback account resolved.
            if (principal == null && localUserPrincipal == null) {
                return false;
            }
            
            // With the fallback accounts, any path under USER_HOME is skipped here; a service
            // account that was found is not.
            if (localUserPrincipal != null && directoryIsHomeOfPrincipal(path, null)) {
                return true;
            }

            callHeader(path.toString());
            // A path that exists as a regular file fails here even though createDirectories was
            // skipped for it.
            if (!Files.isDirectory(path)) {
                log("... %1$s is not a directory.", path.toString());
                return false;
            }

            // Both accounts are passed; setModAccessRecursive ignores a null one, so a resolved
            // service account is processed alone.
            return setModAccessRecursive(path, principal, localUserPrincipal);

        } catch (IOException e) {
            log(e);
            return false;
        }
    }
    
    /**
     * A null or empty setting means the directory is not configured and counts as success.
     * Path.startsWith compares whole name elements, so C:\data\config is under C:\data but
     * C:\database is not.
     */
    private boolean setACLsForWindowsServiceAccountRecursive(String dir, Path defaultParentDir) {
        if (dir == null || dir.isEmpty()) {
            return true;
        }
        
        Path path = Paths.get(dir);
        if (defaultParentDir != null && path.startsWith(defaultParentDir)) {
            return true;
        }
        
        return setACLsForWindowsServiceAccountRecursive(path);
    }
    
    private void callHeader(String dir) {
        writeHeader("Set ACLs in " + dir);
    }

    /**
     * True when some entry has the same principal and type, and flags and permissions that are
     * supersets of the candidate's. An existing entry granting every permission therefore already
     * covers modAccess.
     */
    private boolean hasAccess(AclEntry aclEntry, List<AclEntry> aclEntries) {
        return aclEntries.stream().filter(e -> e.principal().equals(aclEntry.principal())).filter(e -> e.type().equals(aclEntry.type())).filter(
                e -> e.flags().containsAll(aclEntry.flags())).filter(e -> e.permissions().containsAll(aclEntry.permissions())).count() > 0;
    }

    /**
     * Returns true only when a new entry was written; an entry already covered by hasAccess leaves
     * the ACL untouched.
     */
    private boolean setAccess(Path path, UserPrincipal account, Set<AclEntryPermission> permissions) throws IOException {
        AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
        AclEntry.Builder builder = AclEntry.newBuilder();

        builder.setPrincipal(account);
        builder.setType(AclEntryType.ALLOW);
        builder.setPermissions(permissions);

        // Inheritance flags are only meaningful on directories, so files get a plain entry.
        if (Files.isDirectory(path)) {
            builder.setFlags(inheritflags);
        }

        AclEntry newEntry = builder.build();
        List<AclEntry> aclEntries = aclView.getAcl();
        if (!hasAccess(newEntry, aclEntries)) {
            try {
                // The new entry goes to the front of the list that setAcl writes back.
                aclEntries.add(0, newEntry);
                aclView.setAcl(aclEntries);
                return true;
            } catch (IOException e) {
                log("error with adding ACL %1$s%nfor %2$s", newEntry.toString(), path.toString());
                throw e;
            }
        }
        return false;
    }

    private boolean setAccessRecursive(Path path, UserPrincipal account, Set<AclEntryPermission> permissions) throws IOException {

        // The root is also handed to preVisitDirectory by the walk; that second setAccess finds
        // the entry just added and returns false, so the flag is kept.
        accessProcessed = setAccess(path, account, permissions);

        Files.walkFileTree(path, new FileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (Files.isSymbolicLink(dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // Skipped directories below still receive the entry themselves; only their
                // contents are not walked.
                if (setAccess(dir, account, permissions)) {
                    accessProcessed = true;
                }

                String subDirName = dir.getFileName().toString();
                if (subDirName.equals("temp") || subDirName.equals("tmp") || subDirName.equals("logs") || subDirName.equals("live")) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                int numOfPathElemes = dir.getNameCount();

                // Inside a directory named config, only the private and executable subdirectories
                // are descended. For example, config/private is walked and config/foo is not,
                // while files directly in config are still visited.
                if (numOfPathElemes > 1 && dir.getName(numOfPathElemes - 2).toString().equals("config")) {
                    if (!subDirName.equals("private") && !subDirName.equals("executable")) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                try {
                    // Without FOLLOW_LINKS the walk reports links here, and they are left without
                    // an entry.
                    if (Files.isSymbolicLink(file)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (setAccess(file, account, permissions)) {
                        accessProcessed = true;
                    }
                } catch (Exception e) {
                    // A failure on one file is logged and the walk goes on with the rest.
                    log(e);
                    return FileVisitResult.CONTINUE;
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // Entries that cannot be read are ignored without logging.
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
     * Applies modAccess for each non-null account in turn. Returns true if any account got a new
     * entry anywhere, so "nothing to do" means every entry was already present.
     */
    private boolean setModAccessRecursive(Path path, UserPrincipal... accounts) throws IOException {
        boolean ret = false;
        for (UserPrincipal account : accounts) {
            if (account != null) {
            	System.out.println("set ACLs for " + account.getName());
                if ( setAccessRecursive(path, account, modAccess)) {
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

    // return e.g. SYSTEM
    private String getPrincipalNameFromSID(String sid) {
        try {
            Advapi32Util.Account account = Advapi32Util.getAccountBySid(sid);
            return account.name;
        } catch (Throwable e) {
            log("Failed to resolve SID (" + sid + "): " + e.toString());
            return null;
        }
    }

    private String getLocalSystemFromSID() {
        return getPrincipalNameFromSID(SID_LOCAL_SYSTEM);
    }

}
