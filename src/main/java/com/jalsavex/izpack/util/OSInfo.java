package com.jalsavex.izpack.util;

import com.izforge.izpack.util.OsVersion;

/**
 * The processor architecture of Windows, from the JVM and from the environment. A 32-bit JVM on
 * 64-bit Windows sees its own architecture in PROCESSOR_ARCHITECTURE and the system's in
 * PROCESSOR_ARCHITEW6432.
 */
public class OSInfo {

	public static final boolean IS_WINDOWS_AMD64 = OsVersion.IS_WINDOWS && isArch("amd64");
	public static final boolean IS_WINDOWS_IA64 = OsVersion.IS_WINDOWS && isArch("ia64");

	private static boolean isArch(String arch) {
		return arch.equalsIgnoreCase(System.getProperty("os.arch")) || arch.equalsIgnoreCase(System.getenv("PROCESSOR_ARCHITECTURE"))
				|| arch.equalsIgnoreCase(System.getenv("PROCESSOR_ARCHITEW6432"));
	}
}
