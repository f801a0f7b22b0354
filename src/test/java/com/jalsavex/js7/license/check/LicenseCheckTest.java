/*
 * Creates four self-signed certificates with the JDK keytool once per class, each with its own
 * validity window and an OID as subject alternative name, and feeds them to the license checks.
 * The web front end check finds them through the jetty.base property, the controller check runs in
 * a child JVM, and the checker and helper methods are called directly. The checks that look for a
 * license all report none, while the helpers that read the registered id or pick by end date still
 * work on them.
 */
package com.jalsavex.js7.license.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsavex.js7.license.joc.ClusterLicenseCheck;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Self-made certificates: none of them is signed by the issuer, so none passes the check.
 */
class LicenseCheckTest {

    /**
     * The registered id the helpers expect; valid carries exactly this one.
     */
    private static final String LICENSE_OID = "1.3.6.1.4.1.24723.1.3.7.1";

    /**
     * Static and shared by all tests, since the certificates are made once in certificates().
     */
    @TempDir
    static Path tmp;
    static Path valid;
    static Path validLonger;
    static Path expired;
    static Path otherOid;

    @BeforeAll
    static void certificates() throws Exception {
        // valid runs from 10 days ago for 20 days and ends in 10 days, longer ends in 30, expired
        // ended 20 days ago.
        valid = certificate("valid", "-10d", 20, LICENSE_OID);
        validLonger = certificate("longer", "-10d", 40, LICENSE_OID);
        expired = certificate("expired", "-30d", 10, LICENSE_OID);
        otherOid = certificate("other", "-10d", 20, "1.3.6.1.4.1.24723.1.2");
    }

    private static Path certificate(String name, String startDate, int days, String oid) throws Exception {
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String keystore = tmp.resolve(name + ".p12").toString();
        Path cert = tmp.resolve(name + ".pem");
        // -startdate takes an offset such as -10d and -validity a number of days; the key pair
        // goes into a PKCS12 keystore, from which the next command exports the certificate as PEM.
        run(keytool, "-genkeypair", "-keystore", keystore, "-storepass", "changeit", "-alias", name, "-keyalg", "EC", "-dname", "CN=" + name,
                "-startdate", startDate, "-validity", String.valueOf(days), "-ext", "san=oid:" + oid);
        run(keytool, "-exportcert", "-rfc", "-keystore", keystore, "-storepass", "changeit", "-alias", name, "-file", cert.toString());
        return cert;
    }

    private static void run(String... command) throws Exception {
        // Output goes to one log file, replaced on each call; a nonzero exit fails the setup.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.resolve("keytool.log").toFile()).start();
        assertEquals(0, process.waitFor());
    }

    private static X509Certificate read(Path cert) throws Exception {
        try (InputStream in = Files.newInputStream(cert)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    void webFrontEndHasNoLicenseWithoutTheIssuersCertificate() throws Exception {
        Path base = tmp.resolve("jetty_base");
        Files.createDirectories(base.resolve("resources/joc/license"));
        Files.copy(valid, base.resolve("resources/joc/license/license.pem"));
        // The jetty.base property points ClusterLicenseCheck at this base only for this call.
        System.setProperty("jetty.base", base.toString());
        try {
            assertFalse(ClusterLicenseCheck.hasLicense());
        } finally {
            System.clearProperty("jetty.base");
        }
    }

    @Test
    void controllerPluginAnswersThroughTheProduct() throws Exception {
        Path config = tmp.resolve("controller/config");
        Files.createDirectories(config.resolve("license"));
        Files.copy(validLonger, config.resolve("license/license.pem"));
        // A child JVM on the test class path runs host.Product with the controller check class and
        // js7; the environment variable points it at the folder holding the license.
        ProcessBuilder product = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System
                .getProperty("java.class.path"), "host.Product", com.jalsavex.js7.license.controller.ClusterLicenseCheck.class.getName(), "js7");
        product.environment().put("JS7_CONTROLLER_CONFIG_DIR", config.toString());
        Process process = product.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The child's output is the assertion message, so a failure shows what it printed.
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("hasLicense: false"), output);
    }

    @Test
    void singleFileCheckThrows() throws Exception {
        // A well-formed certificate from the wrong issuer makes the check throw; text that is no
        // certificate throws CertificateException.
        assertThrows(Exception.class, () -> LicenseCheckHelper.check(valid));
        Path text = Files.writeString(tmp.resolve("license.txt"), "no certificate");
        assertThrows(CertificateException.class, () -> LicenseCheckHelper.check(text));
    }

    @Test
    void checkerGivesNoLicenseForCertificatesOfAnotherIssuer() throws Exception {
        LicenseChecker checker = new LicenseChecker();
        Set<X509Certificate> certs = checker.readCertificates(tmp);
        assertEquals(4, certs.size());
        assertFalse(checker.checkClusterLicenceValid(certs));
        assertNull(checker.getJocLicenseValidUntil(certs));
        // A missing folder gives an empty set rather than an error.
        assertTrue(checker.readCertificates(tmp.resolve("missing")).isEmpty());
    }

    @Test
    void registeredIdMustStartWithTheLicensePrefix() throws Exception {
        assertTrue(LicenseCheckHelper.checkLicenceRegisteredId(read(valid)));
        assertEquals(LICENSE_OID, LicenseCheckHelper.getRegisteredId(read(valid)));
        assertFalse(LicenseCheckHelper.checkLicenceRegisteredId(read(otherOid)));
    }

    @Test
    void validCertificateWithTheLatestEndWins() throws Exception {
        X509Certificate validCert = read(valid);
        X509Certificate longerCert = read(validLonger);
        X509Certificate expiredCert = read(expired);

        // Among valid certificates the one ending last, longer in 30 days, wins; given only
        // expired, expired is returned.
        assertEquals(longerCert, LicenseCheckHelper.getValidOrLatestCertificate(Set.of(validCert, expiredCert, longerCert)));
        assertEquals(expiredCert, LicenseCheckHelper.getValidOrLatestCertificate(Set.of(expiredCert)));
        assertEquals(longerCert, LicenseCheckHelper.geLatestValidCertificate(new ArrayList<>(List.of(validCert, longerCert))));
        assertEquals(validCert, LicenseCheckHelper.geLatestInvalidCertificate(new ArrayList<>(List.of(expiredCert, validCert))));
        assertNull(LicenseCheckHelper.geLatestValidCertificate(new ArrayList<>()));
    }
}
