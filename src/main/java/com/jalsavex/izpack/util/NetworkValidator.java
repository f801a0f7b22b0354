/*
 * Runs five validators in a fixed order (scheduler ID, Windows account, host/port, access, then
 * user) and stops at the first whose status is not OK. That validator's error id, warning id and
 * default answer are copied into this object's fields, so the getters report its messages. A
 * WARNING also stops the later checks. The fields are reset at the start of validateData, so the
 * getters reflect only the latest call.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;

public class NetworkValidator implements DataValidator {

	private String	_errorMessageId	= "network.validation.error";
	private String	_warningMessageId	= "network.validation.warning";
	private boolean	_defaultAnswer	= false;

	@Override
	public Status validateData(InstallData idata) {
		// Without this reset, ids from an earlier failing call would survive a later run where
		// every check passes.
		_errorMessageId	= "network.validation.error";
		_warningMessageId	= "network.validation.warning";
		_defaultAnswer		= false;

		SchedulerIdValidator schedulerIdValidator = new SchedulerIdValidator();
		Status status = schedulerIdValidator.validateData(idata);
		if (status != Status.OK) {
			this._errorMessageId	= schedulerIdValidator.getErrorMessageId();
			this._warningMessageId	= schedulerIdValidator.getWarningMessageId();
			this._defaultAnswer		= schedulerIdValidator.getDefaultAnswer();
			return status;
		}

		WindowsAccountValidator accountValidator = new WindowsAccountValidator();
		status = accountValidator.validateData(idata);
		if (status != Status.OK) {
			this._errorMessageId	= accountValidator.getErrorMessageId();
			this._warningMessageId	= accountValidator.getWarningMessageId();
			this._defaultAnswer		= accountValidator.getDefaultAnswer();
			return status;
		}

		HostPortValidator hostPortValidator = new HostPortValidator();
		status = hostPortValidator.validateData(idata);
		if (status != Status.OK) {
			this._errorMessageId	= hostPortValidator.getErrorMessageId();
			this._warningMessageId	= hostPortValidator.getWarningMessageId();
			this._defaultAnswer		= hostPortValidator.getDefaultAnswer();
			return status;
		}

		AccessValidator accessValidator = new AccessValidator();
		status = accessValidator.validateData(idata);
		if (status != Status.OK) {
			this._errorMessageId	= accessValidator.getErrorMessageId();
			this._warningMessageId	= accessValidator.getWarningMessageId();
			this._defaultAnswer		= accessValidator.getDefaultAnswer();
			return status;
		}

		UserValidator userValidator = new UserValidator();
		// UserValidator is invoked through validateUser rather than validateData.
		status = userValidator.validateUser(idata);
		if (status != Status.OK) {
			this._errorMessageId	= userValidator.getErrorMessageId();
			this._warningMessageId	= userValidator.getWarningMessageId();
			this._defaultAnswer		= userValidator.getDefaultAnswer();
			return status;
		}

		// Reaching this line means every status was OK.
		return status;
	}

	@Override
	public String getErrorMessageId() {
		return this._errorMessageId;
	}

	@Override
	public String getWarningMessageId() {
		return this._warningMessageId;
	}

	@Override
	public boolean getDefaultAnswer() {
		return this._defaultAnswer;
	}

}
