/*
 * Sets databasePortWithColon and databaseSchemaWithSlash from the trimmed databasePort and
 * databaseSchema through DbConnectionValidator's helpers, so both variables must be set before
 * this action runs.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

public class SetDatabasePortAndSchema implements PanelAction {

	@Override
	public void executeAction(InstallData idata, AbstractUIHandler ah) {
		DbConnectionValidator dbConnV = new DbConnectionValidator();
		String portWithColon = dbConnV.getPortWithColon(idata.getVariable("databasePort").trim());
		String schemaWithSlash = dbConnV.getSchemaWithSlash(idata.getVariable("databaseSchema").trim());

		idata.setVariable("databasePortWithColon", portWithColon);
		idata.setVariable("databaseSchemaWithSlash", schemaWithSlash);
	}

	@Override
	public void initialize(PanelActionConfiguration pac) {
	}

}
