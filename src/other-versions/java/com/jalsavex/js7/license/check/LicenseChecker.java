/*
 * Decides whether a cluster license is present by loading every readable X.509 certificate from a
 * license directory. It accepts the first certificate that passes three stages in order: a
 * signature by the intermediate CA, a JS7 registered ID, and current validity. The JOC and
 * controller entry points differ only in how they locate the directory, while loading and checking
 * are shared. Every failure is logged at info level and turned into false rather than thrown.
 */
package com.jalsavex.js7.license.check;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseChecker.class);



    public boolean checkJocClusterLicenceValid() {
        return checkClusterLicenceValid(readJocCertificates());
    }

    public boolean checkControllerClusterLicenceValid() {
        return checkClusterLicenceValid(readControllerCertificates());
    }

    /**
     * Returns true at the first certificate that passes all stages, and false for an empty set or
     * when none passes. anyValid is overwritten at each stage, so after the loop it holds the last
     * certificate's failed result, which is false. The set's iteration order is unspecified, so
     * the order of log output can vary.
     */
    public boolean checkClusterLicenceValid(Set<X509Certificate> certificates) {
        boolean anyValid = false;
        if (certificates.isEmpty() == false) {
            for (X509Certificate cert : certificates) {
                // intermediate
                anyValid = checkLicenceIntermediate(cert);
                if (anyValid == false) {
                    LOGGER.info("License certificate not a JS7 certificate.");
                    LOGGER.info("DN: " + cert.getSubjectDN().getName());
                    continue;
                }
                // registered id
                anyValid = LicenseCheckHelper.checkLicenceRegisteredId(cert);
                if (anyValid == false) {
                    LOGGER.info("License not a JS7 license.");
                    LOGGER.info("DN: " + cert.getSubjectDN().getName());
                    String registeredId = LicenseCheckHelper.getRegisteredId(cert);
                    if (registeredId != null) {
                        LOGGER.info("License: " + registeredId);
                    }
                    continue;
                }
                // duration
                anyValid = checkLicenceDuration(cert);
                if (anyValid == false) {
                    LOGGER.info("License validity period failed.");
                    continue;
                }
                // Reaching this point means all three stages passed for this certificate, so the
                // search stops here.
                if (anyValid)
                    return anyValid;
            }
        } else {
            LOGGER.info("No license certificates found.");
        }
        return anyValid;
    }

    /**
     * The license folder is the subfolder named license under the directory given by the
     * controller config environment variable.
     */
    private Set<X509Certificate> readControllerCertificates() {
        LOGGER.debug("controllers config directory: " + System.getenv(LicenseCheckHelper.CONTROLLER_CONF_DIR_ENV_KEY));
        LOGGER.debug("controllers license directory: " + Paths.get(System.getenv(LicenseCheckHelper.CONTROLLER_CONF_DIR_ENV_KEY))
                .resolve(LicenseCheckHelper.CONTROLLER_LICENCE_FOLDERNAME).toString());
        return readCertificates(Paths.get(System.getenv(LicenseCheckHelper.CONTROLLER_CONF_DIR_ENV_KEY))
                .resolve(LicenseCheckHelper.CONTROLLER_LICENCE_FOLDERNAME));
    }

    /**
     * Uses the jetty.base system property when it is set and non-empty, otherwise the working
     * directory (user.dir). For example, jetty.base /opt/joc yields /opt/joc/resources/joc/license
     * after resolving and normalizing.
     */
    private Set<X509Certificate> readJocCertificates() {
        Path path = Paths.get(".");
        if (System.getProperty("jetty.base") == null || System.getProperty("jetty.base").isEmpty()) {
            path = Paths.get(System.getProperty("user.dir"));
            path = path.resolve(LicenseCheckHelper.JOC_LICENCE_PATH).normalize();
        } else {
            path = Paths.get(System.getProperty("jetty.base"));
            path = path.resolve(LicenseCheckHelper.JOC_LICENCE_PATH).normalize();
        }
        LOGGER.debug("JOC resource dir: " + path.toString());
        return readCertificates(path);
    }

    /**
     * Walks the tree recursively, following symbolic links, and tries every regular file as a
     * certificate, so non-certificate files are only logged and skipped. The result is empty when
     * path is not a directory, the walk fails, or nothing parses. In that case it is the immutable
     * Collections.emptySet, so callers should not modify the result.
     */
    public Set<X509Certificate> readCertificates(Path path) {
        Set<X509Certificate> certificates = Collections.emptySet();
        Set<Path> filePaths = Collections.emptySet();
        if (Files.isDirectory(path)) {
            try {
                filePaths = Files.walk(path, FileVisitOption.FOLLOW_LINKS).filter(item -> Files.isRegularFile(item)).collect(Collectors
                        .toSet());
            } catch (IOException e) {
                LOGGER.info("Could not read directory: " + path.toString());
            }
            if (filePaths.isEmpty()) {
                LOGGER.info("No file(s) present in: " + path.toString());
            } else {
                // Unparseable files map to null and are dropped. Identical certificates found in
                // several files collapse into one set element, because certificate equality
                // compares encoded forms.
                certificates = filePaths.stream().map(item -> readCertificate(item)).filter(Objects::nonNull).collect(Collectors.toSet());
                if (certificates.isEmpty()) {
                    LOGGER.info("No certificate(s) present in: " + path.toString());
                }
            }
        } else {
            LOGGER.info("Could not read directory: " + path.toString());
        }
        return certificates;
    }

    /**
     * Returns null instead of throwing on a parse or read failure, so one bad file does not stop
     * the directory scan.
     */
    private X509Certificate readCertificate(Path path) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(Files.newInputStream(path));
        } catch (CertificateException e) {
            LOGGER.info("Could not parse certificate from file: " + path.toString());
            return null;
        } catch (IOException e) {
            LOGGER.info("Could not read file: " + path.toString());
            return null;
        }
    }

    /**
     * Wraps the helper's throwing signature check so that every verification failure becomes false
     * with a log line.
     */
    private boolean checkLicenceIntermediate(final X509Certificate cert) {
        try {
            LicenseCheckHelper.checkLicenceIntermediateWithThrow(cert);
            return true;
        } catch (CertificateException | InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
            LOGGER.info("certificate could not be validated against intermediate ca certificate.");
            return false;
        }
    }

    /**
     * Checks against the current time and logs the relevant boundary date when the certificate has
     * expired or is not yet valid.
     */
    private boolean checkLicenceDuration(final X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            LOGGER.info("license has expired on: " + cert.getNotAfter());
            return false;
        } catch (CertificateNotYetValidException e) {
            LOGGER.info("license not yet valid. Valid from:  " + cert.getNotBefore());
            return false;
        }
    }

}
