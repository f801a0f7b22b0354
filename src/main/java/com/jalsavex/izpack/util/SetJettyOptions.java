/*
 * Panel action that rewrites the Jetty Java options string into the form produced by
 * JettyJavaOptions. It then derives purely numeric heap and stack sizes from the jettyOpt*
 * variables into matching jettyOption* variables.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;
import com.jalsavex.izpack.process.JettyJavaOptions;

public class SetJettyOptions implements PanelAction {

    @Override
    public void initialize(PanelActionConfiguration pac) {
    }

    public void executeAction(InstallData idata, AbstractUIHandler ah) {
        JettyJavaOptions jettyOpts = new JettyJavaOptions(idata);
        // Parsing and then re-serialising through getOptionsString stores back the normalized form
        // of the options, not the raw input.
        jettyOpts.readJavaOptionsString(idata.getVariable("jettyOptions"));
        idata.setVariable("jettyOptions", jettyOpts.getOptionsString());

        // Every non-digit is removed, so "512m" becomes "512" and "2G" becomes "2". The unit is
        // dropped and only the number is kept in the jettyOption* variables.
        idata.setVariable("jettyOptionXms", idata.getVariable("jettyOptXms").replaceAll("\\D", ""));
        idata.setVariable("jettyOptionXmx", idata.getVariable("jettyOptXmx").replaceAll("\\D", ""));
        idata.setVariable("jettyOptionXss", idata.getVariable("jettyOptXss").replaceAll("\\D", ""));
    }

}
