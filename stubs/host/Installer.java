/*
 * Stand-in for the installer that loads the panel actions, data validators and process jobs by
 * class name. It plays that installer and no more:
 *
 *   host.Installer <variables.properties> <Class> [args...] [<Class> [args...]]...
 *
 * The install data is filled from the variables file, then each named class runs in order by its
 * kind: a PanelAction gets executeAction, a DataValidator gets validateData, a process job goes
 * through the ProcessPanelWorker. After the jobs the install's success is printed, as the last
 * panel shows it, then the variables, sorted, as name=value.
 * The exit code is 1 when a validator said ERROR or a job returned false.
 */
package host;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.Info;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.izforge.izpack.core.container.DefaultContainer;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.core.rules.ConditionContainer;
import com.izforge.izpack.core.rules.RulesEngineImpl;
import com.izforge.izpack.data.PanelAction;
import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.izforge.izpack.panels.process.ProcessPanelWorker;
import com.izforge.izpack.util.Platform;
import com.izforge.izpack.util.Platforms;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public class Installer {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: host.Installer <variables.properties> <Class> [args...] [<Class> [args...]]...");
            System.exit(2);
        }
        InstallData idata = createInstallData(args[0]);
        Handler handler = new Handler();
        boolean failed = false;

        int i = 1;
        while (i < args.length) {
            Class<?> clazz = Class.forName(args[i]);
            List<String> jobArgs = new ArrayList<String>();
            for (i++; i < args.length && !isJobClass(args[i]); i++) {
                jobArgs.add(args[i]);
            }
            Object instance = clazz.getDeclaredConstructor().newInstance();
            if (instance instanceof PanelAction) {
                System.out.println("== action " + clazz.getName());
                ((PanelAction) instance).executeAction(idata, handler);
            } else if (instance instanceof DataValidator) {
                DataValidator validator = (DataValidator) instance;
                DataValidator.Status status = validator.validateData(idata);
                String messageId = status == DataValidator.Status.ERROR ? validator.getErrorMessageId()
                        : status == DataValidator.Status.WARNING ? validator.getWarningMessageId() : "";
                System.out.println("== validator " + clazz.getName() + ": " + status + " " + messageId);
                failed |= status == DataValidator.Status.ERROR;
            } else {
                boolean result = ProcessPanelWorker.run(clazz.getName(), handler, idata, jobArgs.toArray(new String[0]));
                System.out.println("== job " + clazz.getName() + " " + jobArgs + ": " + result);
                failed |= !result;
            }
        }
        ProcessPanelWorker.closeLogfile();
        System.out.println("== install success: " + idata.isInstallSuccess());

        System.out.println("== variables");
        new TreeMap<Object, Object>(idata.getVariables().getProperties()).forEach((k, v) -> System.out.println(k + "=" + v));
        System.exit(failed ? 1 : 0);
    }

    /**
     * Whether the word names a panel action, validator or process job; any other word counts as an
     * argument of the job before it.
     */
    private static boolean isJobClass(String name) {
        try {
            Class<?> clazz = Class.forName(name);
            return PanelAction.class.isAssignableFrom(clazz) || DataValidator.class.isAssignableFrom(clazz) || Arrays.stream(clazz
                    .getMethods()).anyMatch(m -> m.getName().equals("run") && m.getParameterCount() == 3);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The variables of the file, beside the installer's own USER_NAME, USER_HOME, JAVA_HOME and
     * HOST_NAME where the file lacks them; Info takes APP_NAME, APP_VER, appsubpath and javaversion.
     */
    public static InstallData createInstallData(String variablesFile) throws Exception {
        Properties props = new Properties();
        props.setProperty("USER_NAME", System.getProperty("user.name"));
        props.setProperty("USER_HOME", System.getProperty("user.home"));
        props.setProperty("JAVA_HOME", System.getProperty("java.home"));
        props.setProperty("HOST_NAME", InetAddress.getLocalHost().getHostName());
        try (InputStream in = Files.newInputStream(Paths.get(variablesFile))) {
            props.load(in);
        }
        Platform platform = new Platforms().getCurrentPlatform();
        AutomatedInstallData idata = new AutomatedInstallData(new DefaultVariables(props), platform);
        Info info = new Info();
        info.setAppName(props.getProperty("APP_NAME"));
        info.setAppVersion(props.getProperty("APP_VER"));
        info.setInstallationSubPath(props.getProperty("appsubpath"));
        info.setJavaVersion(props.getProperty("javaversion"));
        idata.setInfo(info);
        idata.setRules(new RulesEngineImpl(idata, new ConditionContainer(new DefaultContainer()), platform));
        idata.setAttribute("automatedInstallation", Boolean.TRUE);
        return idata;
    }

    /**
     * Prints what it is given; questions get their default answer.
     */
    public static class Handler implements AbstractUIProcessHandler {

        @Override
        public void logOutput(String message, boolean stderr) {
            (stderr ? System.err : System.out).println(message);
        }

        @Override
        public void emitNotification(String message) {
            System.out.println(message);
        }

        @Override
        public boolean emitWarning(String title, String message) {
            System.out.println(title + ": " + message);
            return true;
        }

        @Override
        public void emitError(String title, String message) {
            System.err.println(title + ": " + message);
        }

        @Override
        public int askQuestion(String title, String question, int choices) {
            return askQuestion(title, question, choices, ANSWER_YES);
        }

        @Override
        public int askQuestion(String title, String question, int choices, int defaultChoice) {
            System.out.println(title + ": " + question);
            return defaultChoice;
        }

        @Override
        public int askWarningQuestion(String title, String question, int choices, int defaultChoice) {
            return askQuestion(title, question, choices, defaultChoice);
        }
    }
}
