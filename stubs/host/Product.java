/*
 * Stand-in for the products that load the license plug-in (the Controller and the web front end):
 *
 *   host.Product <Class> [productName]
 *
 * A class that implements js7.license.LicenseCheck is asked hasLicense(productName) on an
 * instance, as the Controller does; any other gets its static hasLicense() called, as the web
 * front end does. The answer is printed.
 */
package host;

import js7.license.LicenseCheck;

public class Product {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: host.Product <Class> [productName]");
            System.exit(2);
        }
        Class<?> clazz = Class.forName(args[0]);
        boolean hasLicense;
        if (LicenseCheck.class.isAssignableFrom(clazz)) {
            LicenseCheck check = (LicenseCheck) clazz.getDeclaredConstructor().newInstance();
            hasLicense = check.hasLicense(args.length > 1 ? args[1] : "js7");
        } else {
            hasLicense = (Boolean) clazz.getMethod("hasLicense").invoke(null);
        }
        System.out.println("hasLicense: " + hasLicense);
    }
}
