/*
 * Panel action that settles the Jetty base directory variable before later panels use it. It first
 * normalizes the value typed by the user through SOSFile. If nothing is left, it falls back to the
 * resolved default. It also turns off daemon installation when the installer runs without root
 * permissions.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.core.substitutor.VariableSubstitutorImpl;
import com.izforge.izpack.data.PanelAction;
import com.jalsavex.izpack.process.SOSFile;

public class SetJettyBaseDirectory implements PanelAction {

    @Override
    public void initialize(PanelActionConfiguration pac) {}

    @Override
    public void executeAction(InstallData idata, AbstractUIHandler ah) {
        try {
            // The raw value is passed through normalizePath and then cutWorkingDir. An exception
            // thrown here jumps to the catch block, which leaves jettyBaseDir untouched and also
            // skips the root-permission check below.
            String jettyBaseDir = SOSFile.cutWorkingDir(SOSFile.normalizePath(idata.getVariable("jettyBaseDir")));
            
            if (jettyBaseDir == null || jettyBaseDir.isEmpty()) {
                // The default may contain variable references, so it is substituted against the
                // current installer variables. The resolved value is written back so the default
                // no longer holds unresolved references.
                VariableSubstitutorImpl vs = new VariableSubstitutorImpl(idata.getVariables());
                jettyBaseDir = vs.substitute(idata.getVariable("jettyBaseDirDefault"), null);
                idata.setVariable("jettyBaseDirDefault", jettyBaseDir);
            }
            idata.setVariable("jettyBaseDir", jettyBaseDir);
            
            // Only the exact value "no" disables daemon installation; a missing variable leaves
            // withJocInstallAsDaemon unchanged.
            if ("no".equals(idata.getVariable("withRootPermissions"))) {
                idata.setVariable("withJocInstallAsDaemon", "no");
            }
        } catch (Exception e) {
            System.out.println("normalize Jetty base directory: " + e.toString());
        }
    }

}
