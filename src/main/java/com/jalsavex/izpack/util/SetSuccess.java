/*
 * Panel action that records the final install outcome. It marks the install as failed when Install
 * reports a database connection error or an install error. It passes the flag to the installer and
 * then calls Install.cleanDriverFiles.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

@SuppressWarnings("deprecation")
public class SetSuccess implements PanelAction {
    public SetSuccess() {
    }
    public void initialize(PanelActionConfiguration panelActionConfiguration) {
    }
    public void executeAction(InstallData installData, AbstractUIHandler handler) {
        if (Install.getDbConnectionError() != null && !Install.getDbConnectionError().isEmpty()) {
            // This step only ever sets the flag to false. When both error strings are empty,
            // Install.isSuccessful keeps whatever value it already had.
            Install.isSuccessful = false;
        } 
        if (Install.getInstallError() != null && !Install.getInstallError().isEmpty()) {
            Install.isSuccessful = false;
        }
        
        installData.setInstallSuccess(Install.isSuccessful);
        
        // The cleanup runs after the outcome has been stored, so it does not change the reported
        // result.
        Install.cleanDriverFiles();
    }

}
