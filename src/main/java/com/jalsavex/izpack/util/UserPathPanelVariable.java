/*
 * Panel action that fills UserPathPanelVariable, the base directory for user data. An existing
 * APPDATA_PATH from a previous install is preferred and adapted to the install mode. Otherwise,
 * when the variable is still empty, it builds a default under CommonAppData from installMode and,
 * for agents, the agent port.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

@SuppressWarnings("deprecation")
public class UserPathPanelVariable implements PanelAction {
    
    /**
     * Name of the installer variable this action writes.
     */
    private static final String userPathPanelKey = "UserPathPanelVariable";
    /**
     * Name of the variable holding the data path from an earlier run; it takes precedence when it
     * is non-empty.
     */
    private static final String previousUserPathPanelKey = "APPDATA_PATH";

    @Override
    public void initialize(PanelActionConfiguration panelActionConfiguration) {
    }

    public void executeAction(InstallData installData, AbstractUIHandler handler) {
        String userPathPanelVariable = installData.getVariable(userPathPanelKey);
        String previousUserPathPanelVariable = installData.getVariable(previousUserPathPanelKey);
        String installMode = installData.getVariable("installMode");

        if (previousUserPathPanelVariable != null && !previousUserPathPanelVariable.isEmpty()) {
            if ("agent".equals(installMode)) {
                // An agent's path ends with its port, so a changed port is swapped into the old
                // path. With agentPort "4446", ".../agent_4445" becomes ".../agent_4446". A path
                // with no trailing digits is left as it is.
                if (!previousUserPathPanelVariable.endsWith(installData.getVariable("agentPort"))) {
                    installData.setVariable(userPathPanelKey, previousUserPathPanelVariable.replaceFirst("\\d{1,5}$", installData.getVariable("agentPort")));
                } else {
                    installData.setVariable(userPathPanelKey, previousUserPathPanelVariable);
                }
            } else if (installMode.contains("controller")) {
                try {
                    Path parentDir = Paths.get(previousUserPathPanelVariable).getParent();
                    if (parentDir != null) {
                        installData.setVariable(userPathPanelKey, parentDir.toString());
                    } else {
                        installData.setVariable(userPathPanelKey, previousUserPathPanelVariable);
                    }
                } catch (Exception e) {
                    // If the stored value cannot be parsed as a path, it is used unchanged.
                    installData.setVariable(userPathPanelKey, previousUserPathPanelVariable);
                }
            } else {
                installData.setVariable(userPathPanelKey, previousUserPathPanelVariable);
            }
        } else {
            // A value already present is kept, so the default applies only when nothing was
            // entered or stored.
            if (userPathPanelVariable == null || userPathPanelVariable.isEmpty()) {
                
                StringBuilder s = new StringBuilder();
                // Example for agent mode with port 4445:
                // CommonAppData/vendor.example/js7/agent_4445. For other modes the folder is the
                // bare installMode.
                s = s.append(installData.getVariable("CommonAppData")).append(File.separator);
                s = s.append("vendor.example").append(File.separator);
                s = s.append("js7").append(File.separator);
                s = s.append(installMode);
                if ("agent".equals(installMode)) {
                    s = s.append("_").append(installData.getVariable("agentPort"));
                }
                installData.setVariable(userPathPanelKey, s.toString());
            }
        }
    }

}
