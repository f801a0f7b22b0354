/*
 * Grants a fixed read, write, delete and execute permission set through Windows ACLs. The grant
 * goes to the service account or, when none resolves, to the LOCAL_SYSTEM account and the
 * installing user. It covers the app-data folder and, in agent or controller mode, the config, log
 * and pid folders that lie outside it. run picks the folders,
 * setACLsForWindowsServiceAccountRecursive resolves the principals and skips folders under the
 * installing user's home, and setModAccessRecursive walks each tree once per principal. An entry
 * is added only where no covering allow entry exists, and the shared accessProcessed field tells
 * whether the current walk changed anything.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.util.Platforms;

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
import java.util.Properties;
import java.util.Set;

public class ChangeWindowsACL extends ProcessHelper {
	/**
	 * Well-known SID of the LOCAL_SYSTEM account, turned into an account name by
	 * getPrincipalNameFromSID.
	 */
	private final static String SID_LOCAL_SYSTEM = "S-1-5-18";

	/**
	 * Granted to every principal: read, write, append, delete and execute, but not WRITE_ACL or
	 * WRITE_OWNER, so the grantee cannot rewrite the ACL or take ownership.
	 */
	private final Set<AclEntryPermission> modAccess = EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES,
			AclEntryPermission.READ_ACL, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_ATTRIBUTES,
			AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.APPEND_DATA, AclEntryPermission.DELETE, AclEntryPermission.SYNCHRONIZE,
			AclEntryPermission.EXECUTE);

	/**
	 * Applied only to directory entries, so files and subfolders created later inherit the grant.
	 */
	private final Set<AclEntryFlag> inheritflags = EnumSet.of(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);

	/**
	 * Kept as a field because the anonymous visitor in setAccessRecursive must update it; the
	 * first setAccess call of each walk overwrites it.
	 */
	private boolean accessProcessed = false;

	@Override
	public boolean run(String[] args) throws Exception {

		ok = true;

		Path appDataPath = Paths.get(idata.getVariable("APPDATA_PATH"));
		String installMode = idata.getVariable("installMode");

		// APPDATA folder read/write access + all files
		setACLsForWindowsServiceAccountRecursive(appDataPath);

		// Passing appDataPath as default parent turns a config, log or pid folder inside the
		// app-data folder into a no-op, since that tree was already walked above.
		if ("agent".equals(installMode) || "controller".equals(installMode)) {
			// config folder(s) read/write access + all files
			setACLsForWindowsServiceAccountRecursive(idata.getVariable("configPath"), appDataPath);
			// log folder read/write access + all files
			setACLsForWindowsServiceAccountRecursive(idata.getVariable("logPath"), appDataPath);
			// pid folder read/write access + all files
			setACLsForWindowsServiceAccountRecursive(idata.getVariable("pidFilePath"), appDataPath);
		}

		// The step reports success whatever the individual ACL calls returned.
		return true;
	}

	/**
	 * Returns true only when dir lies under USER_HOME and the principal's account name equals
	 * USER_NAME ignoring case; with a null principal the name is USER_NAME itself, so only the
	 * path test counts.
	 */
	private boolean directoryIsHomeOfPrincipal(Path dir, UserPrincipal principal) {
		String serviceUser = idata.getVariable("USER_NAME");
		if (principal != null) { // principal = DOMAINNAME\AccountName
			// Drops everything up to the first backslash: "HOST\svc" becomes "svc", while a name
			// with no backslash, or one starting with a backslash, stays whole.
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
			// The folder is created first so that the ACL can be set even before the installer has
			// put anything into it.
			if (!Files.exists(path)) {
				Files.createDirectories(path);
			}

			String hostname = idata.getVariable("HOST_NAME");
			UserPrincipal principal2 = null;
			UserPrincipal principal = getWindowsAccount(idata.getVariable("serviceAccount"), hostname);
			// A service account whose own home contains the path leaves the folder untouched.
			if (directoryIsHomeOfPrincipal(path, principal)) {
				return true;
			}

			if (principal == null) { // no service account found - set ACLs for LOCAL_SYSTEM and the installing user
				// The ".\" prefix names the installing user as a local account on this machine.
				principal = getWindowsAccount(getLocalSystemFromSID(), hostname);
				principal2 = getWindowsAccount(".\\" + idata.getVariable("USER_NAME"), hostname);
			}

			// One resolved principal is enough to go on; false comes back only when both lookups
			// failed.
			if (principal == null && principal2 == null) {
				return false;
			}

			// With the fallback accounts, any folder under the installing user's home is left
			// unchanged; a service account that was found is not.
			if (principal2 != null && directoryIsHomeOfPrincipal(path, null)) {
				return true;
			}

			callHeader(path.toString());

			// An existing plain file skips createDirectories above and ends here with false.
			if (!Files.isDirectory(path)) {
				log("... %1$s is not a directory.", path.toString());
				return false;
			}
			// principal2 is non-null only after the fallback, and null accounts are skipped inside
			// setModAccessRecursive.
			return setModAccessRecursive(path, principal, principal2);

		} catch (IOException e) {
			log(e);
		}
		return false;
	}

	/**
	 * An unset or empty variable counts as nothing to do and returns true. Path.startsWith
	 * compares whole name elements, so "C:\data\x" is not under "C:\dat".
	 */
	private boolean setACLsForWindowsServiceAccountRecursive(String dir, Path defaultParentDir) {
		if (dir != null && !dir.isEmpty()) {
			Path path = Paths.get(dir);
			if (defaultParentDir != null && path.startsWith(defaultParentDir)) {
				return true;
			}
			return setACLsForWindowsServiceAccountRecursive(path);
		}
		return true;
	}

	private void callHeader(String dir) {
		writeHeader("Set ACLs in " + dir);
	}

	/**
	 * An existing entry covers the new one when principal and type match and its flags and
	 * permissions are supersets. For example, an allow entry holding modAccess plus WRITE_ACL with
	 * both inherit flags blocks a duplicate.
	 */
	private boolean hasAccess(AclEntry aclEntry, List<AclEntry> aclEntries) {
		return aclEntries.stream().filter(entry -> entry.principal().equals(aclEntry.principal()))
				.filter(entry -> entry.type().equals(aclEntry.type())).filter(entry -> entry.flags().containsAll(aclEntry.flags()))
				.filter(entry -> entry.permissions().containsAll(aclEntry.permissions())).count() > 0;
	}

	/**
	 * Returns true only when a new entry was written, and false when a covering entry was already
	 * there.
	 */
	private boolean setAccess(Path path, UserPrincipal account, Set<AclEntryPermission> permissions) throws IOException {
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
				aclEntries.add(0, newEntry);
				// Editing the list returned by getAcl changes nothing on disk; setAcl writes the
				// whole list back with the new entry first.
				aclView.setAcl(aclEntries);
				return true;
			} catch (IOException e) {
				log("error with adding ACL %1$s%nfor %2$s", newEntry.toString(), path.toString());
				// The exception is rethrown. From a file visit it is caught and the walk goes on;
				// from the root or a directory it ends the walk and reaches the catch in
				// setACLsForWindowsServiceAccountRecursive.
				throw e;
			}
		}

		return false;
	}

	private boolean setAccessRecursive(final Path path, final UserPrincipal account, final Set<AclEntryPermission> permissions)
			throws IOException {
		// walkFileTree visits the start directory again in preVisitDirectory; that second
		// setAccess finds the entry through hasAccess and adds nothing.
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

				String subDirName = dir.getFileName().toString();
				// These folders still get the entry themselves, with inherit flags, but their
				// contents are not walked.
				if (subDirName.equals("temp") || subDirName.equals("tmp") || subDirName.equals("logs") || subDirName.equals("live")) {
					return FileVisitResult.SKIP_SUBTREE;
				}

				// below a config folder only the private and executable subfolders are descended into
				int numOfPathElemes = dir.getNameCount();
				// getName(count - 2) is the parent's name: "...\config\private" is walked, while
				// "...\config\other" receives its own entry and then has its subtree skipped.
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
					// Links are left alone, so no ACL change is made through them.
					if (Files.isSymbolicLink(file)) {
						return FileVisitResult.CONTINUE;
					}
					if (setAccess(file, account, permissions)) {
						accessProcessed = true;
					}
				} catch (Exception e) {
					// A failure on one file is logged, and the walk continues with the next entry.
					log(e);
					return FileVisitResult.CONTINUE;
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
				// Entries that cannot be read are passed over without logging.
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				return FileVisitResult.CONTINUE;
			}
		});

		// True if the root or any visited entry received a new entry during this walk.
		return accessProcessed;
	}

	/**
	 * Walks the tree once per non-null account and returns true when any walk added at least one
	 * entry.
	 */
	private boolean setModAccessRecursive(final Path path, UserPrincipal... accounts) throws IOException {
		boolean ret = false;
		for (UserPrincipal account : accounts) {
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

	/**
	 * Runs wmic against the group table, then sysaccount, and takes the name from the first query
	 * that exits 0 with empty stderr. It returns null when both queries fail or anything is
	 * thrown. The regex keeps only the value, so "Name=abc" becomes "abc".
	 */
	private String getPrincipalNameFromSID(String sid) {
		SOSCommandResult pr = new SOSCommandResult();
		String[] dbs = { "group", "sysaccount" };

		try {
			for (String db : dbs) {
				pr = SOSShell.executeCommand(new String[] { "wmic", db, "where", "sid='" + sid + "'", "get", "name", "/format:value" });
				if (pr.getExitCode() == 0 && pr.getStdErr().trim().length() == 0) {
					return pr.getStdOut().trim().replaceFirst("[^=]+=([^\r\n]*)", "$1");
				}
			}
			return null;
		} catch (Throwable e) {
			log(e.toString());
			return null;
		}
	}

	private String getLocalSystemFromSID() {
		return getPrincipalNameFromSID(SID_LOCAL_SYSTEM);
	}

	/**
	 * Runs only the app-data step against fixed sample variables on a Windows platform;
	 * serviceAccount is left unset.
	 */
	public static void main(String[] args) throws Throwable {
		AutomatedInstallData idata = new AutomatedInstallData(new DefaultVariables(new Properties()), Platforms.WINDOWS);
		ChangeWindowsACL o = new ChangeWindowsACL();

		idata.setInstallPath("C:\\Program Files\\vendor.example\\js7\\controller\\controller");
		idata.setVariable("APPDATA_PATH", "C:\\ProgramData\\vendor.example\\js7\\controller\\controller");

		idata.setVariable("installMode", "controller");

		idata.setVariable("USER_NAME", "jdoe");
		idata.setVariable("USER_HOME", "C:\\Users\\jdoe");
		idata.setVariable("JAVA_HOME", "C:\\Users\\jdoe\\Documents\\jdk-11.0.16");

		idata.setVariable("HOST_NAME", "workstation.example");

		Path appDataPath = Paths.get(idata.getVariable("APPDATA_PATH"));

		// Assigned directly because every method reads its variables from idata.
		o.idata = idata;

		o.setACLsForWindowsServiceAccountRecursive(appDataPath);
	}
}
