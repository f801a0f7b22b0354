/*
 * Panel action that sets "windowsProcRunArch" from the OSInfo flags. It defaults to "x86"; the
 * IA64 check runs last, so it wins if both flags are set.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

public class WindowsProcRunChooser implements PanelAction {

	public void executeAction(InstallData idata, AbstractUIHandler ah) {
		String windowsArch = "x86";
		if(OSInfo.IS_WINDOWS_AMD64) {
			windowsArch = "amd64";		
		} 			
		if(OSInfo.IS_WINDOWS_IA64) {
			windowsArch = "ia64";		
		}
		idata.setVariable("windowsProcRunArch", windowsArch);
	}
	
	/**
	 * Reads no configuration; the action depends only on OSInfo.
	 */
	public void initialize(PanelActionConfiguration panelActionConfiguration) {
	}

}
