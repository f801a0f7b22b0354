/*
 * Validates the license choice. GPL needs no file; otherwise the path returned by
 * ClearWorkingDir.exec is checked with LicenseCheckHelper. Any other outcome returns WARNING
 * rather than ERROR, with default answer true, so installation can continue. The warning id is
 * reset on each call: a blank path or non-file uses warning2, a non-certificate uses warning3, and
 * an expired or otherwise invalid license keeps the base id.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.jalsavex.js7.license.check.LicenseCheckHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

public class SchedulerLicenseValidator implements DataValidator {

	private String _warningMessageId = "license.validation.warning";

	@Override
	public Status validateData(InstallData idata) {
		this._warningMessageId = "license.validation.warning";
		String licenseType = idata.getVariable("licenseOption");
		if (licenseType != null && licenseType.equalsIgnoreCase("GPL")) {
			// licenseFile is cleared for GPL, a blank path, a non-file and a non-certificate, but
			// kept for an expired or otherwise failing license.
			idata.setVariable("licenseFile", "");
			return Status.OK;
		}
		String licenseFile = ClearWorkingDir.exec("licenseFile", idata);
		if (licenseFile == null || licenseFile.trim().isEmpty()) {
			idata.setVariable("licenseFile", "");
			this._warningMessageId = "license.validation.warning2";
		} else {
			System.out.println("Processing license file " + licenseFile);
			Path licensePath = Paths.get(licenseFile.trim());
			if (Files.isRegularFile(licensePath)) {
				try {
					LicenseCheckHelper.check(licensePath);
					return Status.OK;
				} catch (CertificateExpiredException | CertificateNotYetValidException e) {
					System.out.println("Please check your entered license. It seems expired! " + e.toString());
				} catch (CertificateException e) {
					idata.setVariable("licenseFile", "");
					this._warningMessageId = "license.validation.warning3";
					System.out.println("Please check your entered license. The file does not appear to be a certificate! " + e.toString());
				} catch (Exception e) {
					System.out.println("Please check your entered license. It seems invalid! " + e.toString());
				}
			} else {
				idata.setVariable("licenseFile", "");
				this._warningMessageId = "license.validation.warning2";
				System.out.println(licensePath.toString() + " is not a file.");
			}
		}
		System.out.println("You can continue the installation and add the license file later when indicated.");
		return Status.WARNING;
	}

	@Override
	public String getErrorMessageId() {
		return "license.validation.error";
	}

	@Override
	public String getWarningMessageId() {
		return this._warningMessageId;
	}

	@Override
	public boolean getDefaultAnswer() {
		return true;
	}
}
