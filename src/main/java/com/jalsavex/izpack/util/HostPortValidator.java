package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * In install mode controller or agent, the port of that mode must be free on this host and a given
 * host name must resolve. Other modes pass.
 */
public class HostPortValidator implements DataValidator {

	@Override
	public Status validateData(InstallData idata) {
		String installMode = idata.getVariable("installMode");
		if (!"controller".equals(installMode) && !"agent".equals(installMode)) {
			return Status.OK;
		}
		String host = idata.getVariable(installMode + "Host");
		String port = idata.getVariable(installMode + "Port");

		if (host != null && !host.trim().isEmpty()) {
			try {
				InetAddress.getByName(host.trim());
			} catch (Exception e) {
				System.out.println(String.format("The host %1$s is unknown: %2$s", host, e.toString()));
				return Status.ERROR;
			}
		}
		// the port is free if a server socket can be bound to it, as JettyInstallValidator checks
		try (ServerSocket socket = new ServerSocket(Integer.valueOf(port.trim()), 0, InetAddress.getLocalHost())) {
			System.out.println("Port " + port + " is accessible.");
		} catch (Exception e) {
			System.out.println(String.format("The port %1$s is not accessible: %2$s", port, e.toString()));
			return Status.ERROR;
		}
		return Status.OK;
	}

	@Override
	public String getErrorMessageId() {
		return "hostport.validation.error";
	}

	@Override
	public String getWarningMessageId() {
		return "hostport.validation.warning";
	}

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}
}
