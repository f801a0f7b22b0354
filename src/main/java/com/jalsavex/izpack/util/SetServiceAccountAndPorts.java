package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

@SuppressWarnings("deprecation")
public class SetServiceAccountAndPorts implements PanelAction {
    public SetServiceAccountAndPorts() {
    }

    public void initialize(PanelActionConfiguration panelActionConfiguration) {
    }

    public void executeAction(InstallData installData, AbstractUIHandler handler) {
        try {
            String serviceAccount = installData.getVariable("serviceAccount");
            String serviceDomain = "";
            String serviceUser = "";
            if (serviceAccount != null && serviceAccount.indexOf("\\") > -1) {
                // Splitting on one backslash: "CORP\svc" yields domain "CORP" and user "svc".
                // "a\b\c" gives three parts, and a lone "\" gives no parts; in both cases domain
                // and user stay empty.
                String[] serviceAccountParts = serviceAccount.trim().split("\\\\");
                if (serviceAccountParts.length == 2) {
                    serviceDomain = serviceAccountParts[0].trim();
                    serviceUser = serviceAccountParts[1].trim();
                }
                installData.setVariable("serviceDomain", serviceDomain);
                installData.setVariable("serviceUser", serviceUser);

                // A value that is only a backslash is not a usable account, so it is cleared. Any
                // other account keeps its original text.
                if (serviceAccount.trim().equals("\\")) {
                    installData.setVariable("serviceAccount", "");
                }
            } else {
                installData.setVariable("serviceDomain", "");
                installData.setVariable("serviceUser", "");
                installData.setVariable("serviceAccount", "");
            }
        } catch (Exception e) {

        }

        if (installData.getVariable("installMode") != null) {
            // The controller check comes first, so an installMode containing both "controller" and
            // "agent" only sets controllerHttpPort.
            if (installData.getVariable("installMode").contains("controller")) {
                try {
                    // The leading colon is stripped when the host is empty. Host "" with port
                    // "4444" gives "4444", while host "srv1" with port "4444" gives "srv1:4444".
                    String httpPort = (installData.getVariable("controllerHost") + ":" + installData.getVariable("controllerPort")).replaceFirst("^:", "");
                    installData.setVariable("controllerHttpPort", httpPort);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (installData.getVariable("installMode").contains("agent")) {
                try {

                    String httpPort = (installData.getVariable("agentHost") + ":" + installData.getVariable("agentPort")).replaceFirst("^:", "");
                    installData.setVariable("agentHttpPort", httpPort);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
