/*
 * Validates JS7 license certificates in three stages: a signature by the intermediate CA
 * certificate bundled as a classpath resource, a registered-ID subject alternative name beginning
 * with the license prefix, and the current validity period. check applies these stages to one file
 * and signals failure by exception. The protected helpers and path constants are shared with
 * LicenseChecker, which runs the same stages per certificate and logs failures instead of
 * throwing.
 */
package com.jalsavex.js7.license.check;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

public class LicenseCheckHelper {

    /**
     * Matched as a plain string prefix against the registered ID, so any ID beginning with these
     * characters is accepted.
     */
    protected static final String         SOS_LICENCE_PREFIX               = "1.3.6.1.4.1.24723.1.3.7";
    /**
     * General-name tag that X509Certificate.getSubjectAlternativeNames uses for registeredID
     * entries, compared with each entry's first element.
     */
    protected static final int            SAN_KEY_REGISTEREDID             = 8;
    protected static final String         INTERMEDIATE_CA_CERT_RESOURCE_PATH     = "/sos_intermediate_ca.cer";
    protected static final String         CONTROLLER_CONF_DIR_ENV_KEY      = "JS7_CONTROLLER_CONFIG_DIR";
    protected static final String         CONTROLLER_LICENCE_FOLDERNAME    = "license";
    protected static final String JOC_LICENCE_PATH = "resources/joc/license";

    /**
     * Never returns false: the stages run as signature, then registered ID, then validity, and the
     * first failure surfaces as an exception.
     */
    public static boolean check(Path file) throws CertificateException, IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, CertificateExpiredException, CertificateNotYetValidException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) cf.generateCertificate(Files.newInputStream(file));
        checkLicenceIntermediateWithThrow( certificate);
        if (checkLicenceRegisteredId(certificate)) {
            certificate.checkValidity();
            return true;
        } else {
            throw new CertificateException("License not a JS7 license.");
        }
    }
    
    
    /**
     * Throws unless cert's signature verifies with the public key of the bundled intermediate
     * certificate, which is re-read from the classpath on every call.
     */
    protected static void checkLicenceIntermediateWithThrow(final X509Certificate cert) throws CertificateException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate intermediateCert = (X509Certificate) cf
                .generateCertificate(LicenseCheckHelper.class.getResourceAsStream(INTERMEDIATE_CA_CERT_RESOURCE_PATH));
        cert.verify(intermediateCert.getPublicKey());
    }

    protected static boolean checkLicenceRegisteredId(final X509Certificate cert) {
        String registeredId = getRegisteredId(cert);
        if (registeredId != null) {
            if (registeredId.startsWith(SOS_LICENCE_PREFIX)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Returns the value of the first registeredID entry, or null when there are no alternative
     * names, none has that tag, or the extension cannot be parsed.
     */
    protected static String getRegisteredId(final X509Certificate cert) {
        try {
            Collection<List<?>> subjectAlternativeNames = cert.getSubjectAlternativeNames();
            if (subjectAlternativeNames != null) {
                for (List<?> entry : subjectAlternativeNames) {
                    int key = (Integer) entry.get(0);
                    if (key == SAN_KEY_REGISTEREDID) {
                        return (String) entry.get(1);
                    }
                }
            }
            return null;
        } catch (CertificateParsingException e) {
            return null;
        }
    }

}
