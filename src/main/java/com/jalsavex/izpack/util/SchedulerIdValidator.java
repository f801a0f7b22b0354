/*
 * Only in controller mode, rejects a missing or empty controllerId, or one containing any
 * character listed in the message. Every other mode passes. Each failure reports the same message
 * id.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;

import java.util.regex.Pattern;

public class SchedulerIdValidator implements DataValidator {

	@Override
	public Status validateData(InstallData idata) {
		if ("controller".equals(idata.getVariable("installMode"))) {
			// matches() requires the whole ID to be allowed characters, so a single forbidden
			// character anywhere fails it.
			Pattern pattern = Pattern.compile("[^/\\\\:;*?!&\"<>()|^]+");
			String id = idata.getVariable("controllerId");

			if (id == null || id.isEmpty()) {
				System.out.println("Controller ID is missing");
				return Status.ERROR;
			}
			if (!pattern.matcher(id).matches()) {
				System.out.println(
						String.format("Invalid special characters in Controller ID. Please omit:\n%1$s", "/ \\ : ; * ? ! & \" < > ( ) | ^"));
				return Status.ERROR;
			}
		}
		return Status.OK;
	}

	@Override
	public String getErrorMessageId() {
		return "service.id.valid";
	}

	@Override
	public String getWarningMessageId() {
		return "service.id.valid";
	}

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

}
