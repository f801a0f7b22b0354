/*
 * Checks the installer input for an optional Jetty installation and settles the Java memory option
 * variables before installing. validateData runs its steps in a fixed order, and each step runs
 * only while the state is still OK, so the first failure skips the remaining steps. A failing step
 * stores its message id in the instance fields, which the three getters then report to the
 * installer. The last step is a port check in isRunning, which also asks StartJetty whether the
 * service is already running. Any exception inside validateData is printed, and the state reached
 * so far is returned.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.jalsavex.izpack.process.JettyJavaOptions;
import com.jalsavex.izpack.process.StartJetty;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JettyInstallValidator implements DataValidator {

    /**
     * Both ids start with the same value; validateData overwrites one or both depending on which
     * step fails.
     */
    private String errorMessageId = "jettyinstall.validation.error";
    private String warningMessageId = "jettyinstall.validation.error";
    /**
     * Changes only when the user validation step fails and passes on its default answer.
     */
    private boolean defaultAnswer = false;

    @Override
    public boolean getDefaultAnswer() {
        return defaultAnswer;
    }

    @Override
    public String getErrorMessageId() {
        return errorMessageId;
    }

    @Override
    public String getWarningMessageId() {
        return warningMessageId;
    }

    @Override
    public Status validateData(InstallData idata) {
        Status state = Status.OK;
        try {
            // Only the exact value "yes" turns on the Jetty-specific checks below.
            boolean withJettyInstall = "yes".equals(idata.getVariable("withJettyInstall"));

            if (state == Status.OK) {
                // This is a plain string comparison: with install path /opt/app, a base dir of
                // "/opt/app/jetty" is rejected, but "/opt/app/jetty/" is not.
                if ((idata.getInstallPath() + File.separator + "jetty").equals(idata.getVariable("jettyBaseDir"))) {
                    errorMessageId = "jettyinstall.validation.error2";
                    state = Status.ERROR;
                }
            }
            // The loop below may replace this with an existing ancestor, and isRunning later
            // receives whatever value it ends with.
            Path jettyBaseDir = Paths.get(idata.getVariable("jettyBaseDir"));

            if (state == Status.OK) {
                if (withJettyInstall && "no".equals(idata.getVariable("withRootPermissions"))) {
                    // check the nearest existing ancestor of the jetty base directory for write access
                    while(jettyBaseDir != null){
                        if(Files.notExists(jettyBaseDir)){
                            // getParent returns null above the root, which ends the loop when no
                            // ancestor exists.
                            jettyBaseDir = jettyBaseDir.getParent();
                        } else {
                            if(!Files.isWritable(jettyBaseDir)) {
                                errorMessageId = "jettyinstall.validation.error3";
                                state = Status.ERROR;
                            }
                            break;
                        }
                    }
                }
            }

            if (state == Status.OK) {
                if (withJettyInstall) {
                    UserValidator userValidator = new UserValidator();
                    state = userValidator.validateUser(idata);
                    if (state != Status.OK) {
                        // Copying the delegate's ids and answer makes this validator's getters
                        // report the user check's outcome.
                        errorMessageId = userValidator.getErrorMessageId();
                        warningMessageId = userValidator.getWarningMessageId();
                        defaultAnswer = userValidator.getDefaultAnswer();
                    }
                }
            }

            if (state == Status.OK) {
                if (Install.isAutomatedInstallation) {
                    String xss = idata.getVariable("jettyOptionXss");
                    String xssSpecial = idata.getVariable("jettyOptXss");
                    // Each option has a numeric variable (jettyOption*) and a flag variable
                    // (jettyOpt*). If both are empty, the default fills both as "1024" and
                    // "-Xss1024KB". If only the flag is set, its digits fill the numeric one, so
                    // "-Xss2048KB" gives "2048". Otherwise the flag is rebuilt from the numeric
                    // value.
                    if ((xss == null || xss.isEmpty()) && (xssSpecial == null || xssSpecial.isEmpty())) {
                        xss = "1024";
                        idata.setVariable("jettyOptionXss", xss);
                        idata.setVariable("jettyOptXss", "-Xss" + xss + "KB");
                    } else if ((xss == null || xss.isEmpty()) && (xssSpecial != null && !xssSpecial.isEmpty())) {
                            idata.setVariable("jettyOptionXss", xssSpecial.replaceAll("\\D", ""));
                    } else {
                        idata.setVariable("jettyOptXss", "-Xss" + xss + "KB");
                    }

                    String xmx = idata.getVariable("jettyOptionXmx");
                    String xmxSpecial = idata.getVariable("jettyOptXmx");

                    // Same reconciliation as for Xss, with a default of 512 MB.
                    if ((xmx == null || xmx.isEmpty()) && (xmxSpecial == null || xmxSpecial.isEmpty())) {
                        xmx = "512";
                        idata.setVariable("jettyOptionXmx", xmx);
                        idata.setVariable("jettyOptXmx", "-Xmx" + xmx + "MB");
                    } else if ((xmx == null || xmx.isEmpty()) && (xmxSpecial != null && !xmxSpecial.isEmpty())) {
                            idata.setVariable("jettyOptionXmx", xmxSpecial.replaceAll("\\D", ""));
                    } else {
                        idata.setVariable("jettyOptXmx", "-Xmx" + xmx + "MB");
                    }

                    String xms = idata.getVariable("jettyOptionXms");
                    String xmsSpecial = idata.getVariable("jettyOptXms");

                    // Same reconciliation again, with a default of 128 MB.
                    if ((xms == null || xms.isEmpty()) && (xmsSpecial == null || xmsSpecial.isEmpty())) {
                        xms = "128";
                        idata.setVariable("jettyOptionXms", xms);
                        idata.setVariable("jettyOptXms", "-Xms" + xms + "MB");
                    } else if ((xms == null || xms.isEmpty()) && (xmsSpecial != null && !xmsSpecial.isEmpty())) {
                            idata.setVariable("jettyOptionXms", xmsSpecial.replaceAll("\\D", ""));
                    } else {
                        idata.setVariable("jettyOptXms", "-Xms" + xms + "MB");
                    }

                } else {
                    // In the interactive case, the numeric values come from the flags by removing
                    // every non-digit, so "-Xms256MB" becomes "256", and "-Xmx1g" would become
                    // "1".
                    idata.setVariable("jettyOptionXms", idata.getVariable("jettyOptXms").replaceAll("\\D", ""));
                    idata.setVariable("jettyOptionXmx", idata.getVariable("jettyOptXmx").replaceAll("\\D", ""));
                    idata.setVariable("jettyOptionXss", idata.getVariable("jettyOptXss").replaceAll("\\D", ""));
                }
            }

            if (state == Status.OK) {
                // This runs after the memory variables are settled, and the object is built from
                // the same install data that now holds them.
                JettyJavaOptions jettyOpts = new JettyJavaOptions(idata);
                jettyOpts.readJavaOptionsString(idata.getVariable("jettyOptions"));
                idata.setVariable("jettyOptions", jettyOpts.getOptionsString());
            }

            if (state == Status.OK) {
                // The port check comes last, so it runs only once every earlier check has passed.
                state = isRunning(idata.getVariable("jettyPort"), idata.getVariable("jettyServiceName"), jettyBaseDir);
            }

        } catch(Exception e) {
            System.out.println("JettyInstallValidator: " + e.toString());
        }


        return state;
    }


    /**
     * Returns OK when the port can be bound. Otherwise it returns ERROR, with a message id that
     * depends on whether the Jetty service is found running.
     */
    private Status isRunning(String jettyPort, String jettyServiceName, Path jettyBase) {

        ServerSocket socket = null;
        boolean success = false;

        // the port is free if a server socket can be bound to it
        try {
            // A non-numeric port makes Integer.valueOf throw, which is caught and treated the same
            // as a busy port. A backlog of 0 lets the platform choose its default.
            socket = new ServerSocket(Integer.valueOf(jettyPort), 0, InetAddress.getLocalHost());
            if (socket.getLocalPort() > 0) {
                success = true;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        } finally {
            try {
                if (socket != null) {
                    // The socket is closed at once, so the test does not keep the port occupied.
                    socket.close();
                }
            } catch (Exception e) {
            }
        }
        if (success) {
            System.out.println("Port " + jettyPort + " is accessible.");
            return Status.OK;
        } else {

            // This is the general failure message; it is replaced below if the service turns out
            // to be running.
            errorMessageId = "jetty.port.validation.error";

            boolean serviceIsRunning = false;
            try {
                StartJetty sj = new StartJetty();
                // Catching Throwable means any failure in the service check leaves
                // serviceIsRunning false, so the general port error is reported.
                serviceIsRunning = sj.serviceIsRunning(jettyServiceName, jettyBase);
            } catch (Throwable e) {
            }
            if (serviceIsRunning) {
                errorMessageId = "jetty.validation.warning.update";
                System.out.println("Please stop JOC!");
                return Status.ERROR;
            }

            System.out
                    .println("The port " + jettyPort + " is not accessible. " + "\nAre you sure that JOC is down? " + "\nPlease try another port if necessary.");
            return Status.ERROR;
        }

    }

}
