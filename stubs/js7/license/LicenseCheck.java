/*
 * Stand-in for the license plug-in interface of the Controller, which loads an implementation of
 * it from the license jar. Only the member that the plug-in implements.
 */
package js7.license;

public interface LicenseCheck {

    boolean hasLicense(String productName);
}
