/*
 * Reports whether a valid JOC cluster license is installed by delegating to LicenseChecker.
 */
package com.jalsavex.js7.license.joc;

import com.jalsavex.js7.license.check.LicenseChecker;

public class ClusterLicenseCheck {

    
    public static boolean hasLicense() {
        return new LicenseChecker().checkJocClusterLicenceValid();
    }
    
    
}
