/*
 * Reads and cleans the Windows registry through the IzPack Registry kept in the shared static
 * Install.reg, which the constructor creates once if it is missing. Callers pass keys as
 * "ROOT\path" strings. parseKey maps ROOT through topLevelKey, sets that root on the shared
 * registry and returns the path. Each accessor parses its key right before its registry call,
 * because the root is global state. The uninstall cleanup removes entries matching one set of
 * product names outright, and entries matching another set only when the jar named in their
 * uninstall command no longer exists.
 */
package com.jalsavex.izpack.util;

import com.coi.tools.os.izpack.Registry;
import com.coi.tools.os.win.MSWinConstants;
import com.izforge.izpack.api.factory.ObjectFactory;
import com.izforge.izpack.util.DefaultTargetPlatformFactory;
import com.izforge.izpack.util.Housekeeper;
import com.izforge.izpack.util.Librarian;
import com.izforge.izpack.util.Platform;
import com.izforge.izpack.util.Platforms;
import com.izforge.izpack.util.TargetFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindowsRegistry implements MSWinConstants {
	// @formatter:off
	private final String topLevelErrMsg = "Unknown top level registry key (%1$s).";
	private final String parseKeyErrMsg = "Registry key (%1$s) has wrong syntax.";
	/**
	 * Both short and long root names map to the same handle. Lookup is case-sensitive, so "hklm"
	 * is rejected.
	 */
	public static final Map<String, Integer> topLevelKey = new HashMap<String, Integer>();
	//@formatter:on

	static {
		// @formatter:off
		topLevelKey.put("HKCR", HKEY_CLASSES_ROOT);
		topLevelKey.put("HKEY_CLASSES_ROOT", HKEY_CLASSES_ROOT);
		topLevelKey.put("HKCU", HKEY_CURRENT_USER);
		topLevelKey.put("HKEY_CURRENT_USER", HKEY_CURRENT_USER);
		topLevelKey.put("HKLM", HKEY_LOCAL_MACHINE);
		topLevelKey.put("HKEY_LOCAL_MACHINE", HKEY_LOCAL_MACHINE);
		topLevelKey.put("HKUS", HKEY_USERS);
		topLevelKey.put("HKU", HKEY_USERS);
		topLevelKey.put("HKEY_USERS", HKEY_USERS);
		topLevelKey.put("HKPD", HKEY_PERFORMANCE_DATA);
		topLevelKey.put("HKEY_PERFORMANCE_DATA", HKEY_PERFORMANCE_DATA);
		topLevelKey.put("HKCC", HKEY_CURRENT_CONFIG);
		topLevelKey.put("HKEY_CURRENT_CONFIG", HKEY_CURRENT_CONFIG);
		topLevelKey.put("HKDD", HKEY_DYN_DATA);
		topLevelKey.put("HKEY_DYN_DATA", HKEY_DYN_DATA);
		// @formatter:on
	}

	public WindowsRegistry() throws Exception {
		initRegistry();
	}

	private void initRegistry() {
		// The registry is built once, and later instances reuse it.
		if (Install.reg == null) {
			// An ObjectFactory whose create methods all return null, used only to build the
			// platform factory below.
			ObjectFactory dummy = new ObjectFactory() {

				@Override
				public <T> T create(Class<T> type, Object... parameters) {
					return null;
				}

				@Override
				public <T> T create(String name, Class<T> type, Object... parameters) {
					return null;
				}
			};
			Platforms platforms = new Platforms();
			Platform platform = platforms.getCurrentPlatform();
			TargetFactory factory = new TargetFactory(new DefaultTargetPlatformFactory(dummy, platform, platforms));

			Install.reg = new Registry(new Librarian(factory, new Housekeeper()));
		}
	}

	private int getTopLevelKey(String key) throws IllegalArgumentException {
		if (topLevelKey.containsKey(key)) {
			return topLevelKey.get(key);
		} else {
			throw new IllegalArgumentException(String.format(topLevelErrMsg, key));
		}
	}

	/**
	 * Unlike readMultiString and readDWord, this propagates any failure, such as a missing value,
	 * to the caller.
	 */
	public String readString(String key, String valname) throws Exception {
		return Install.reg.getValue(parseKey(key), valname).getStringData();
	}

	/**
	 * Any failure, including a bad key or a value of another type, yields null instead of an
	 * exception.
	 */
	public String[] readMultiString(String key, String valname) throws Exception {
		try {
			return Install.reg.getValue(parseKey(key), valname).getMultiStringData();
		} catch (Exception e) {
			return null;
		}
	}

	public Long readDWord(String key, String valname) {
		try {
			return Install.reg.getValue(parseKey(key), valname).getDwordData();
		} catch (Exception e) {
			return null;
		}
	}

	public Object read(String key, String valname) throws Exception {
		return Install.reg.getValueAsObject(parseKey(key), valname);
	}

	public boolean keyExist(String key) throws Exception {
		return Install.reg.keyExist(parseKey(key));
	}

	/**
	 * The key is passed to the registry unparsed, so it must already be relative to a root set by
	 * an earlier parseKey call, as deleteOldUninstallKeys does.
	 */
	public List<String> getSubkeys(String key, Pattern filter) throws Exception {
		List<String> filteredEntries = new ArrayList<String>();
		String[] allSubkeys = Install.reg.getSubkeys(key);
		for (String subKey : allSubkeys) {
			if (filter.matcher(subKey).matches()) {
				filteredEntries.add(subKey);
			}
		}
		return filteredEntries;
	}

	/**
	 * Covers both the native and the 32-bit (Wow6432Node) uninstall branches under HKLM.
	 */
	public void deleteOldUninstallKeys() throws Exception {
		deleteOldUninstallKeys("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
		deleteOldUninstallKeys("HKLM\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
	}
	
	public void deleteOldUninstallKeys(String uninstKey) throws Exception {
		try {
			//delete uninstall entries of old products
			String uninstallKey = parseKey(uninstKey);
			// Subkeys starting with these names (case-insensitive) are deleted unconditionally. A
			// failed delete is ignored, and the loop moves on to the next key.
			Pattern filter = Pattern.compile("^(Job Scheduler|SOSDEX|SOSFTP|Jade Background Service).*$", Pattern.CASE_INSENSITIVE);
			List<String> jobSchedulerUninstallKeys = getSubkeys(uninstallKey, filter);

			if (jobSchedulerUninstallKeys != null) {
				for (String key : jobSchedulerUninstallKeys) {
					try {
						Install.reg.deleteKey(uninstallKey + "\\" + key);
					} catch (Exception e) {
					}
				}
			}

			//delete uninstall entries whose uninstaller jar no longer exists
			filter = Pattern.compile("^(JS7|JobScheduler|Jade|JOC|JOE).*$", Pattern.CASE_INSENSITIVE);
			// The root set by parseKey above is still in effect, so the relative uninstallKey
			// works for the reads and deletes below.
			jobSchedulerUninstallKeys = getSubkeys(uninstallKey, filter);

			if (jobSchedulerUninstallKeys != null) {
				for (String key : jobSchedulerUninstallKeys) {
					try {
						String unInstallStr = Install.reg.getValue(uninstallKey + "\\" + key, "UninstallString").getStringData();
						String unInstallerJar = unInstallStr.replaceFirst("javaw(?:.exe)?\\s+-jar\\s+\"([^\"]+)\"", "$1");
						// If the string is not a valid path, Paths.get throws; the exception is
						// caught and the key is kept.
						if (!Files.exists(Paths.get(unInstallerJar))) {
							Install.reg.deleteKey(uninstallKey + "\\" + key);
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}

	}
	

	public String parseKey(String key) throws Exception {
		// Splits at the first backslash. For example, "HKLM\SOFTWARE\Foo" gives root "HKLM" and
		// path "SOFTWARE\Foo". A key with no backslash, or one starting with one, throws.
		Pattern pattern = Pattern.compile("^([^\\\\]+)\\\\(.*)$");
		Matcher matcher = pattern.matcher(key);

		// If a match is found, extract the first and second parts
		if (matcher.find()) {
			// This changes the root for every later call on the shared registry until the next
			// parseKey.
			Install.reg.setRoot(getTopLevelKey(matcher.group(1)));
			return matcher.group(2);
		} else {
			throw new IllegalArgumentException(String.format(parseKeyErrMsg, key));
		}
	}

}
