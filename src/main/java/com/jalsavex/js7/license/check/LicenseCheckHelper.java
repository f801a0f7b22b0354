/*
 * Validates a license certificate against an intermediate CA certificate loaded from the
 * classpath, checks its registeredID subject alternative name against a fixed prefix, and picks
 * one certificate from a group by its validity dates. check parses a file and runs three tests in
 * order: signature, prefix, then validity period. Each failure is reported as an exception.
 * LicenseChecker calls the protected helpers one at a time and turns their failures into booleans.
 * The selection methods that take a List sort it in place, so the caller's list is reordered.
 */
package com.jalsavex.js7.license.check;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class LicenseCheckHelper {
	
	/**
	 * Compared with startsWith, so any registeredID whose text begins with these characters
	 * passes, including longer values that merely extend the string.
	 */
	protected static final String SOS_LICENCE_PREFIX = "1.3.6.1.4.1.24723.1.3.7";
	/**
	 * Type number that X509Certificate.getSubjectAlternativeNames puts first in each entry, used
	 * here to pick the registeredID name.
	 */
	protected static final int SAN_KEY_REGISTEREDID = 8;

	/**
	 * The leading slash makes Class.getResourceAsStream resolve from the classpath root rather
	 * than from this class's package.
	 */
	protected static final String INTERMEDIATE_CA_CERT_RESOURCE_PATH = "/sos_intermediate_ca.cer";
	
	/**
	 * Names an environment variable, not a path; readControllerCertificates resolves
	 * CONTROLLER_LICENCE_FOLDERNAME beneath its value.
	 */
	protected static final String CONTROLLER_CONF_DIR_ENV_KEY = "JS7_CONTROLLER_CONFIG_DIR";
	protected static final String CONTROLLER_LICENCE_FOLDERNAME = "license";
	/**
	 * Relative path that readJocCertificates resolves against jetty.base or user.dir.
	 */
	protected static final String JOC_LICENCE_PATH = "resources/joc/license";


	
	
	/**
	 * 
	 * Checks if the provided cert is signed by the sos_intermediate_ca.cer in the resources,
	 * that the registeredID of the cert is valid and
	 * if it is still within its validity period.
	 * 
	 * @param cert path of the license certificate file
	 * @return true if all checks passed, otherwise an exception is thrown
	 */
	public static boolean check(Path cert) throws CertificateException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateExpiredException, CertificateNotYetValidException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate certificate;
		try (InputStream in = Files.newInputStream(cert)) {
			certificate = (X509Certificate) cf.generateCertificate(in);
		}
		// The signature is checked first, so a certificate not signed by the intermediate key
		// fails with a signature or key error before its registeredID or dates are looked at.
		checkLicenceIntermediateWithThrow(certificate);
		if (checkLicenceRegisteredId(certificate)) {
			// Throws CertificateExpiredException or CertificateNotYetValidException against the
			// current time; the method never returns false, it either returns true or throws.
			certificate.checkValidity();
		}
		else {
			throw new CertificateException("License not a JS7 license.");
		}
		return true;
	}
	
	/**
	 * Parses the bundled resource again on every call. verify succeeds only if the intermediate
	 * public key signed this certificate directly; no longer chain is built.
	 */
	protected static void checkLicenceIntermediateWithThrow(X509Certificate cert) throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate intermediateCert = (X509Certificate) cf.generateCertificate(LicenseCheckHelper.class.getResourceAsStream(INTERMEDIATE_CA_CERT_RESOURCE_PATH));
		cert.verify(intermediateCert.getPublicKey());
	}

	/**
	 * A null from getRegisteredId (no SAN extension, no registeredID entry, or an extension that
	 * cannot be parsed) gives false.
	 */
	protected static boolean checkLicenceRegisteredId(X509Certificate cert) {
		String registeredId = getRegisteredId(cert);
		if (registeredId != null) {
			if (registeredId.startsWith(SOS_LICENCE_PREFIX)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the value of the first registeredID entry in the order the extension lists them, or
	 * null when there is none or parsing fails.
	 */
	protected static String getRegisteredId(X509Certificate cert) {
		try {
			Collection<List<?>> subjectAlternativeNames = cert.getSubjectAlternativeNames();
			if (subjectAlternativeNames != null) {
				for (List<?> entry : subjectAlternativeNames) {
					int key = (Integer) entry.get(0);
					if (key ==  SAN_KEY_REGISTEREDID) {
						return (String) entry.get(1);
					}
				}
			}
		}
		catch (CertificateParsingException e) {
			return null;
		}
		return null;
	}
	
	/**
	 * 
	 * Returns the valid cert with the latest notAfter date.
	 * If no valid is present, the latest cert is returned.
	 * 
	 * @param certificates
	 * @return
	 */
	public static  X509Certificate getValidOrLatestCertificate (Set<X509Certificate> certificates) {
		Date validFrom = null;
		X509Certificate cert = null;
		
		List<X509Certificate> validLicenses = new ArrayList<X509Certificate>();
	
		for (X509Certificate license : certificates) {
			if (validFrom != null) {
				if(license.getNotBefore().getTime() > validFrom.getTime()) {
					validFrom = license.getNotBefore();
					cert = license;
				}
			}
	
			try {
				license.checkValidity();
				validLicenses.add(license);
			}
			catch (CertificateExpiredException | CertificateNotYetValidException e) {
				if (validFrom == null) {
					validFrom = license.getNotBefore();
					cert = license;
				}
			}
		}
		if (!validLicenses.isEmpty()) {
			validLicenses.sort(Comparator.comparing(certificate -> certificate.getNotAfter().getTime()));
			// Only this sort decides the final order: descending notAfter, so index 0 has the
			// latest end date.
			validLicenses.sort(Comparator.comparing(X509Certificate::getNotAfter).reversed());
			return validLicenses.get(0);
		}
		return cert;
	}
	
	
	/**
	 * reversed() applies to the whole comparator, so the order is by notBefore descending, and
	 * ties on notBefore go to the later notAfter. Two certificates starting on the same day with
	 * ends in May and June give the June one. A null or empty list gives null.
	 */
	public static X509Certificate geLatestInvalidCertificate(List<X509Certificate> invalidCertificates) {
		if (invalidCertificates != null && !invalidCertificates.isEmpty()) {
			invalidCertificates.sort(Comparator.comparing(X509Certificate::getNotBefore)
					.thenComparing(X509Certificate::getNotAfter)
					.reversed());
			return invalidCertificates.get(0);
		}
		return null;
	}
	
	/**
	 * Sorts in place by notAfter descending and returns the certificate that expires last; a null
	 * or empty list gives null.
	 */
	public static X509Certificate geLatestValidCertificate(List<X509Certificate> validCertificates) {
		if (validCertificates != null && !validCertificates.isEmpty()) {
			validCertificates.sort(Comparator.comparing(X509Certificate::getNotAfter)
					.reversed());
			return validCertificates.get(0);
		}
		return null;
	}
}
