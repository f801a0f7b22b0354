/*
 * Checks that the Java home chosen in the installer holds a java executable whose major version is
 * at least the one the installer requires. validateData trims a working-directory prefix with
 * cutWorkingDir and accepts an empty value or one equal to JAVA_HOME. It then checks that the
 * directory and the executable exist, runs "java -version" through SOSShell, and parses the quoted
 * version with getJavaMajorVersion. Failures set javaValidationError and errorMessageId; an
 * exception while running or parsing gives WARNING.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.process.ProcessHelper;
import com.jalsavex.izpack.process.SOSCommandResult;
import com.jalsavex.izpack.process.SOSShell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaValidator extends ProcessHelper implements DataValidator {

    private String errorMessageId = "java.validation.error";

    @Override
    public boolean getDefaultAnswer() {
        return false;
    }

    @Override
    public String getErrorMessageId() {
        return errorMessageId;
    }

    @Override
    public String getWarningMessageId() {
        return "java.validation.warning";
    }

    @Override
    public Status validateData(InstallData idata) {

        String requiredJavaVersion = idata.getInfo().getJavaVersion();
        // The required version is exposed so message texts can show it next to
        // javaValidationError.
        idata.setVariable("requiredJavaVersion", requiredJavaVersion);
        idata.setVariable("javaValidationError", "");

        String strJavaHome = idata.getVariable("javaHome");
        if (strJavaHome == null) {
            strJavaHome = "";
        }

        try {
            String workDir = Paths.get("").toRealPath().toString();
            strJavaHome = cutWorkingDir(strJavaHome, workDir);
        } catch (IOException e) {
        }

        if (strJavaHome.length() == 0) {
            return Status.OK;
        }

        if (strJavaHome.equals(idata.getVariable("JAVA_HOME"))) {
            return Status.OK;
        }

        File javaHome = new File(strJavaHome);

        if (!javaHome.exists()) {
            errorMessageId = "java.validation.error.exist";
            return Status.ERROR;
        }
        File javaExecutable = null;

        if (OsVersion.IS_WINDOWS) {
            javaExecutable = new File(javaHome, "bin\\java.exe");
        } else {
            javaExecutable = new File(javaHome, "bin/java");
        }

        if (!javaExecutable.exists()) {
            idata.setVariable("javaValidationError", javaExecutable.getAbsolutePath());
            errorMessageId = "java.validation.error.home";
            return Status.ERROR;
        }

        try {
        	SOSCommandResult pr = SOSShell.executeCommand(new String[] { javaExecutable.getAbsolutePath(), "-version" });

            // DOTALL lets .* span lines, and the greedy prefix makes the group the last quoted run
            // of digits, dots and underscores, for example 17.0.2 from openjdk version "17.0.2".
            Pattern pattern = Pattern.compile(".*\"([0-9._]+)\".*", Pattern.DOTALL + Pattern.MULTILINE);
            Matcher stdoutMatcher = pattern.matcher(pr.getStdOut());
            Matcher stderrMatcher = pattern.matcher(pr.getStdErr());

            int javaMajorVersion = 0;
            boolean javaVersionFound = false;

            // Stdout is tried first and stderr second, since "java -version" commonly writes to
            // stderr; if neither matches, the check passes.
            if (stdoutMatcher.find()) {
                javaMajorVersion = getJavaMajorVersion(stdoutMatcher.group(1));
                javaVersionFound = true;
            } else {
                if (stderrMatcher.find()) {
                    javaMajorVersion = getJavaMajorVersion(stderrMatcher.group(1));
                    javaVersionFound = true;
                }
            }

            if (javaVersionFound) {
                // Parsing the required version can also throw; the Throwable handler turns that
                // into WARNING.
                if (getJavaMajorVersion(requiredJavaVersion) > javaMajorVersion) {
                    idata.setVariable("javaValidationError", "" + javaMajorVersion);
                    errorMessageId = "java.validation.error";
                    return Status.ERROR;
                }
            }
        } catch (Throwable e) {
            idata.setVariable("javaValidationError", "Exception: " + e.getMessage());
            return Status.WARNING;
        }
        return Status.OK;
    }

    @Override
    public boolean run(String[] args) throws Exception {
        return true;
    }

    /**
     * A path equal to the working directory (ignoring case) becomes "", which validateData
     * accepts. With working dir "/opt/inst", "/opt/inst/%X" and "/opt/inst%X" both become "%X".
     */
    private String cutWorkingDir(String path, String workDir) {
        if (workDir.equalsIgnoreCase(path)) {
            return "";
        } else {
            if (path.startsWith(workDir + File.separator + "%")) {
                path = path.substring(workDir.length() + 1);
            }
            if (path.startsWith(workDir + "%")) {
                path = path.substring(workDir.length());
            }
        }
        return path;
    }

    /**
     * The old "1.x" scheme uses its second part: "1.8.0_292" gives 8, while "17.0.2" gives 17 and
     * "11" gives 11. A non-numeric part throws NumberFormatException.
     */
    private int getJavaMajorVersion(String version) {
        String[] javaVersions = version.split("\\.");
        String significantNumber = javaVersions[0];
        if (javaVersions.length > 1) {
            if ("1".equals(javaVersions[0])) {
                significantNumber = javaVersions[1];
            }
        }
        return Integer.parseInt(significantNumber);
    }
}
