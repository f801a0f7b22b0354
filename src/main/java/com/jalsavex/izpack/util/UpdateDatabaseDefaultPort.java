/*
 * Panel action that suggests a database port matching the chosen database system.
 * databaseDbmsDefault remembers the system for which the port was last filled in. The port is
 * reset only when the selection changes or the port is empty, so a port the user edited survives
 * later runs with the same system.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

@SuppressWarnings("deprecation")
public class UpdateDatabaseDefaultPort implements PanelAction {

    public void initialize(PanelActionConfiguration panelActionConfiguration) {
    }

    public void executeAction(InstallData installData, AbstractUIHandler handler) {
        String databaseDbmsDefault = installData.getVariable("databaseDbmsDefault");
        String databaseDbms = installData.getVariable("databaseDbms");
        String databasePort = installData.getVariable("databasePort");
        
        try {
            // Example: the stored default is "mysql" with port "3306", and the user picks "pgsql".
            // The port becomes "5432" and the default becomes "pgsql". If any of the variables is
            // null, the exception is swallowed and nothing changes.
            if (!databaseDbms.equals(databaseDbmsDefault) || databasePort.isEmpty()) {
                installData.setVariable("databasePort", setDatabaseDefaultPorts(databaseDbms, databasePort));
                installData.setVariable("databaseDbmsDefault", databaseDbms);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Maps a database system name to its usual port by exact, case-sensitive match. "h2" maps to
     * an empty port, and an unknown name returns defaultVal, which is the current port.
     */
    private String setDatabaseDefaultPorts(String dbms, String defaultVal) {
        if (dbms.equals("mysql")) {
            return "3306";
        }
        if (dbms.equals("oracle")) {
            return "1521";
        }
        if (dbms.equals("mssql")) {
            return "1433";
        }
        if (dbms.equals("sybase")) {
            return "5000";
        }
        if (dbms.equals("h2")) {
            return "";
        }
        if (dbms.equals("pgsql")) {
            return "5432";
        }
        return defaultVal;
    }

}
