/*
 * Decides whether a commercial license applies by reading certificate files from a license
 * directory, filtering them through LicenseCheckHelper, and logging the outcome. The no-argument
 * methods locate the directory from an environment variable or from the jetty.base or user.dir
 * system property. readCertificates then walks that directory and parses every regular file. The
 * Set overloads classify the parsed certificates. checkClusterLicenceValid returns true only when
 * at least one certificate passes the signature, prefix and date checks; the getJocLicense methods
 * report the start or end date of the certificate that getValidOrLatestCertificate selects.
 */
package com.jalsavex.js7.license.check;

import java.io.IOException;
import java.io.InputStream;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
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

	
	public Date getJocLicenseValidFrom () {
		return getJocLicenseValidFrom(readJocCertificates());
	}
	
	/**
	 * Keeps certificates that pass the signature and prefix checks but does not filter by date,
	 * leaving the helper to prefer a currently valid one. Returns null when nothing qualifies,
	 * including empty input.
	 */
	public Date getJocLicenseValidFrom (Set<X509Certificate> licenseCertificates) {
		boolean anyValid = false;

		Set<X509Certificate> sosLicenses = new HashSet<X509Certificate>();
		
		for (X509Certificate cert : licenseCertificates) {
			anyValid = checkLicenceIntermediate(cert);
			if (!anyValid) {
				continue;
			}
			anyValid = LicenseCheckHelper.checkLicenceRegisteredId(cert);
			if (!anyValid) {
				continue;
			}
			sosLicenses.add(cert);
		}
		
		X509Certificate cert = LicenseCheckHelper.getValidOrLatestCertificate(sosLicenses);
		if (cert != null) {
			return cert.getNotBefore();
		}
		return null;
	}
	
	public Date getJocLicenseValidUntil () {
		return getJocLicenseValidUntil(readJocCertificates());
	}
	
	/**
	 * Uses the same filtering and selection as getJocLicenseValidFrom, so for the same input both
	 * methods describe the same certificate.
	 */
	public Date getJocLicenseValidUntil (Set<X509Certificate> licenseCertificates) {
		boolean anyValid = false;

		Set<X509Certificate> sosLicenses = new HashSet<X509Certificate>();
		
		for (X509Certificate cert : licenseCertificates) {
			anyValid = checkLicenceIntermediate(cert);
			if (!anyValid) {
				continue;
			}
			anyValid = LicenseCheckHelper.checkLicenceRegisteredId(cert);
			if (!anyValid) {
				continue;
			}
			sosLicenses.add(cert);
		}
		
		X509Certificate cert = LicenseCheckHelper.getValidOrLatestCertificate(sosLicenses);
		if (cert != null) {
			return cert.getNotAfter();
		}
		return null;
	}


	
	/**
	 * Each certificate lands in exactly one of validLicenses, invalidPeriods, invalidJs7Licenses
	 * or invalidJs7Certs. The verdict is taken from the first non-empty group in that order.
	 */
	public boolean checkClusterLicenceValid(Set<X509Certificate> licenseCertificates) {
		boolean anyValid = false;
		// Empty input skips classification, logs the open source messages and returns the initial
		// false.
		if (!licenseCertificates.isEmpty()) {

			Set<X509Certificate> sosLicenses = new HashSet<X509Certificate>();
			
			List<X509Certificate> validLicenses = new ArrayList<X509Certificate>();
			List<X509Certificate> invalidJs7Certs = new ArrayList<X509Certificate>();
			List<X509Certificate> invalidJs7Licenses = new ArrayList<X509Certificate>();
			List<X509Certificate> invalidPeriods = new ArrayList<X509Certificate>();
			
			for (X509Certificate cert : licenseCertificates) {
				anyValid = checkLicenceIntermediate(cert);
				if (!anyValid) {
					invalidJs7Certs.add(cert);
					LOGGER.info("License certificate not a JS7 certificate.");
					LOGGER.info("DN: " + cert.getSubjectDN().getName());
					continue;
				}
				anyValid = LicenseCheckHelper.checkLicenceRegisteredId(cert);
				if (!anyValid) {
					invalidJs7Licenses.add(cert);
					LOGGER.info("License not a JS7 license.");
					LOGGER.info("DN: " + cert.getSubjectDN().getName());
					String registeredId = LicenseCheckHelper.getRegisteredId(cert);
					if (registeredId != null) {
						LOGGER.info("License: " + registeredId);
					}
					continue;
				}
				// Added before the date check, so expired or not-yet-valid licenses still count as
				// present and keep the open source branch from being taken.
				sosLicenses.add(cert);
				anyValid = checkLicenceDuration(cert);
				if (!anyValid) {
					invalidPeriods.add(cert);
					continue;
				}
				else {
					validLicenses.add(cert);
				}
			}
		
		
			// Every certificate failed the signature or prefix check, so the method falls through
			// with anyValid false.
			if (sosLicenses.isEmpty()) {
				LOGGER.info("No license certificates found.");
				LOGGER.info("Using Open Source License.");
			}
			else {
				if (!validLicenses.isEmpty()) {
					X509Certificate latest = LicenseCheckHelper.geLatestValidCertificate(validLicenses);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// SimpleDateFormat uses the default time zone of the JVM.
					LOGGER.info("using Commercial License. Expiration Date: " + sdf.format(latest.getNotAfter()));
					return true;
				}
				else if (!invalidPeriods.isEmpty()) {
					X509Certificate latest = LicenseCheckHelper.geLatestInvalidCertificate(invalidPeriods);
					LOGGER.info("License validity period failed.");
					// Runs the check again with logging on, so only the chosen certificate's
					// reason (expired or not yet valid) is written to the log.
					checkLicenceDuration(latest, true);
					return false;
				}
				else if (!invalidJs7Licenses.isEmpty()) {
					LOGGER.info("License not a JS7 license.");
					X509Certificate latest = LicenseCheckHelper.geLatestInvalidCertificate(invalidJs7Licenses);
					LOGGER.info("DN: " + latest.getSubjectDN().getName());
					String registeredId = LicenseCheckHelper.getRegisteredId(latest);
					if (registeredId != null) {
						LOGGER.info("License: " + registeredId);
					}
					return false;
				}
				else if (!invalidJs7Certs.isEmpty()) {
					X509Certificate latest = LicenseCheckHelper.geLatestInvalidCertificate(invalidJs7Licenses);
					LOGGER.info("License certificate not a JS7 certificate.");
					LOGGER.info("DN: " + latest.getSubjectDN().getName());
					return false;
				}
				else {
					LOGGER.info("No license certificates found.");
					LOGGER.info("Using Open Source License.");
				}
			}
		} else {
			LOGGER.info("No license certificates found.");
			LOGGER.info("Using Open Source License.");
		}
		// anyValid holds the result of the last check made in the loop, or false when the input
		// was empty.
		return anyValid;
	}
		
	/**
	 * The environment variable must be set, because System.getenv returns null for a missing
	 * variable and Paths.get then throws NullPointerException.
	 */
	private Set<X509Certificate> readControllerCertificates() {
		LOGGER.debug("controllers config directory: " + System.getenv(LicenseCheckHelper.CONTROLLER_CONF_DIR_ENV_KEY));
		LOGGER.debug("controllers license directory: " + Paths.get(System.getenv(LicenseCheckHelper.CONTROLLER_CONF_DIR_ENV_KEY)).resolve(LicenseCheckHelper.CONTROLLER_LICENCE_FOLDERNAME).toString());
		return readCertificates(Paths.get(System.getenv(LicenseCheckHelper.CONTROLLER_CONF_DIR_ENV_KEY)).resolve(LicenseCheckHelper.CONTROLLER_LICENCE_FOLDERNAME));
	}

	private Set<X509Certificate> readJocCertificates() {
		Path path = Paths.get(".");
		// jetty.base wins when it is set and non-empty. For example, jetty.base /opt/x gives
		// /opt/x/resources/joc/license; otherwise the path is resolved against user.dir.
		if (System.getProperty("jetty.base") != null && !System.getProperty("jetty.base").isEmpty()) {
			path = Paths.get(System.getProperty("jetty.base")).resolve(LicenseCheckHelper.JOC_LICENCE_PATH).normalize();
		}
		else {
			path = Paths.get(System.getProperty("user.dir")).resolve(LicenseCheckHelper.JOC_LICENCE_PATH).normalize();
		}
		LOGGER.debug("JOC resource dir: " + path.toString());
		return readCertificates(path);
	}

	/**
	 * Walks the whole tree recursively, following symbolic links, and tries every regular file as
	 * a certificate. A non-directory, an unreadable directory or a directory with no parseable
	 * files gives an empty immutable set.
	 */
	public Set<X509Certificate> readCertificates(Path path) {
		Set<X509Certificate> certificates = Collections.emptySet();
		Set<Path> filePaths = Collections.emptySet();

		if (Files.isDirectory(path)) {

			try {
				filePaths = Files.walk(path, FileVisitOption.FOLLOW_LINKS).filter(item -> Files.isRegularFile(item))
						.collect(Collectors.toSet());
			} catch (IOException e) {
				LOGGER.info("Could not read directory: " + path.toString());
			}

			if (filePaths.isEmpty()) {
				LOGGER.info("No file(s) present in: " + path.toString());
			} else {
				// readCertificate returns null for a bad file, and the filter drops it, so one
				// unreadable file does not stop the rest. Collecting into a set merges
				// certificates whose encoded forms are equal.
				certificates = filePaths.stream().map(item -> readCertificate(item)).filter(Objects::nonNull)
						.collect(Collectors.toSet());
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
	 * generateCertificate reads only the first certificate from the stream, so extra certificates
	 * in the same file are ignored.
	 */
	private X509Certificate readCertificate(Path path) {
		try (InputStream in = Files.newInputStream(path)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(in);
		} catch (CertificateException e) {
			LOGGER.info("Could not parse certificate from file: " + path.toString());
			return null;
		} catch (IOException e) {
			LOGGER.info("Could not read file: " + path.toString());
			return null;
		}
	}
	
	/**
	 * Every failure from LicenseCheckHelper.checkLicenceIntermediateWithThrow is caught, logged in
	 * a single line and turned into false.
	 */
	private boolean checkLicenceIntermediate(X509Certificate cert) {
		try {
			LicenseCheckHelper.checkLicenceIntermediateWithThrow(cert);
		} catch (CertificateException | InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException
				| SignatureException e) {
			LOGGER.info("certificate could not be validated against intermediate ca certificate.");
			return false;
		}
		return true;
	}

	
	
	private boolean checkLicenceDuration(X509Certificate cert) {
		return checkLicenceDuration(cert, false);
	}
	
	/**
	 * The loop calls this quietly through the one-argument overload. The dates are logged with
	 * Date.toString, not with the formatter used for the expiration message.
	 */
	private boolean checkLicenceDuration(X509Certificate cert, boolean logging) {
		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			if (logging) {
				LOGGER.info("license has expired on: " + cert.getNotAfter());
			}
			return false;
		} catch (CertificateNotYetValidException e) {
			if (logging) {
				LOGGER.info("license not yet valid. Valid from:  " + cert.getNotBefore());
			}
			return false;
		}
		return true;
	}

}
