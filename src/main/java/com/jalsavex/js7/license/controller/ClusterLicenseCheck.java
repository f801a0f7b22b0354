/*
 * Answers cluster license queries by logging the product name and returning a fresh checker's
 * controller-cluster validity result.
 */
package com.jalsavex.js7.license.controller;

import com.jalsavex.js7.license.check.LicenseChecker;

import js7.license.LicenseCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterLicenseCheck implements LicenseCheck {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ClusterLicenseCheck.class);
	
	@Override
	public boolean hasLicense(String productName) {
		LOGGER.info("Product Name: " + productName);
		// The product name does not affect the result, so every product gets the same answer.
		return new LicenseChecker().checkControllerClusterLicenceValid();
	}
	
}
