package com.jalsavex.izpack.process;

import com.izforge.izpack.util.OsVersion;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InstallJettyBase extends ProcessHelper {
    
    /**
     * Added on every install on top of any old modules that survive filtering, then passed
     * comma-joined to start.jar --add-modules.
     */
    private static final List<String> standardModules = Arrays.asList("ee11-deploy", "resources", "console-capture", "http", "ext",
            "rewrite", "server", "http-config");

    /**
     * Added only when the previous start.ini or start.d listed "https" as a module.
     */
    private static final List<String> httpsModules = Arrays.asList("https", "ssl", "ssl-context");

    /**
     * Old module names from Jetty 11 or lower that are renamed with an "ee11-" prefix, so "jsp"
     * becomes "ee11-jsp" while "http" stays "http".
     */
    private static final Set<String> modulesThatNeedEE11Prefix = new HashSet<>(Arrays.asList("apache-jsp", "cdi", "cdi-decorate", "cdi-spi",
            "demo-async-rest", "demo-jetty", "demo-jetty-websocket", "demo-jndi", "demo-jsp", "demo-jspc", "demo-mock-resources", "demo-proxy",
            "demo-rewrite", "demo-simple", "demo-spec", "demo-spec-6-1", "deploy", "environment", "glassfish-jstl", "jaspi",
            "jaspi-default-auth-config-factory", "jaspi-demo", "jsp", "jstl", "quickstart", "servlet", "servlets", "webapp",
            "websocket-jakarta"));

    @Override
    public boolean run(String[] args) throws Exception {

        // A missing argument means install; any other command matches neither branch and run still
        // returns true.
        String command = args.length > 0 ? args[0] : "install";
        try {
            Path jettyBase = Paths.get(idata.getVariable("APPDATA_PATH"));
            Path jocResources = jettyBase.resolve("resources/joc");
            // Null when the attribute is unset, and addInitModules treats null like a version
            // below 12.
            Integer oldJettyMainVersion = (Integer) idata.getAttribute("oldJettyMainVersion");
            if ("install".equals(command)) {
                writeHeader("Install Jetty base directory");
                deleteShiroFiles(jocResources);
                copyExampleFile(jocResources.resolve("joc.properties"), jocResources.resolve("joc.properties-example"));
                // Module rebuilding happens only on install; update touches resources only.
                addInitModules(jettyBase, oldJettyMainVersion);

                copyLog4j2Configuration(jocResources);
                copyMetricsAuthConfiguration(jocResources);

                // The rc file content is shell syntax, so it is written only on non-Windows
                // systems.
                if (!OsVersion.IS_WINDOWS) {
                    updateJavaOptions();
                }
            } else if ("update".equals(command)) {
                writeHeader("Update resources");
                deleteShiroFiles(jocResources);
                // The "nothing to do" message depends only on whether joc.properties was created;
                // the log4j2 and metrics steps below are not counted.
                int nothingToDo = copyExampleFile(jocResources.resolve("joc.properties"), jocResources.resolve("joc.properties-example"));

                copyLog4j2Configuration(jocResources);
                copyMetricsAuthConfiguration(jocResources);

                if (nothingToDo == 0) {
                    log("... nothing to do");
                }
            }
        } catch (Throwable e) {
            // Catching Throwable keeps every failure from aborting the installer, so run returns
            // true even when a step failed.
            log(e);
        }
        return true;
    }

    // create it, only if exampleFile exists and the activeFile doesn't exist
    private int copyExampleFile(Path activeFile, Path exampleFile) throws IOException {
        // Never overwrites the active file; returns 1 only when the copy happened, and 0 when the
        // active file exists or the example is missing.
        if (!Files.exists(activeFile) && Files.exists(exampleFile)) {
            Files.copy(exampleFile, activeFile);
            return 1;
        }
        return 0;
    }

    /** delete shiro.ini files */
    private void deleteShiroFiles(Path jocResources) {
        try {
            // The pattern is a regex that matches names starting with "shiro.ini". Exceptions are
            // swallowed so a failed delete doesn't stop the install.
            SOSFile.deleteFiles(jocResources, "shiro\\.ini.*", 0);
        } catch (Exception e) {
        }
    }

    private void updateJavaOptions() throws IOException {
        // set JAVA_OPTIONS in $HOME/.${serviceName}rc
        Path envFile = null;
        Path envDir = null;
        // The service name builds both the /etc/default entry and the rc file name, e.g. "jetty"
        // gives "/etc/default/jetty" and ".jettyrc".
        String serviceName = idata.getVariable("jettyServiceName");

        if ("yes".equals(idata.getVariable("withRootPermissions"))) {
            // deleteIfExists makes a missing /etc/default entry no error.
            Files.deleteIfExists(Paths.get("/etc/default").resolve(serviceName));
        }
        // A jetty user without a home directory ends in the IOException below, which run catches
        // and logs.
        if ((idata.getVariable("jettyUserHome") != null && !idata.getVariable("jettyUserHome").isEmpty())) {
            envDir = Paths.get(idata.getVariable("jettyUserHome"));
            envFile = envDir.resolve("." + serviceName + "rc");
            // Heap sizes get an "m" suffix and stack size a "k" suffix, so options "-Dx=1" with
            // Xms 256, Xmx 1024 and empty Xss give "-Dx=1 -Xms256m -Xmx1024m".
            String jettyOptions = idata.getVariable("jettyOptions");
            String jettyOptionXms = idata.getVariable("jettyOptionXms");
            String jettyOptionXmx = idata.getVariable("jettyOptionXmx");
            String jettyOptionXss = idata.getVariable("jettyOptionXss");
            if (jettyOptionXms != null && !jettyOptionXms.isEmpty()) {
                jettyOptions = jettyOptions + " -Xms" + jettyOptionXms + "m";
            }
            if (jettyOptionXmx != null && !jettyOptionXmx.isEmpty()) {
                jettyOptions = jettyOptions + " -Xmx" + jettyOptionXmx + "m";
            }
            if (jettyOptionXss != null && !jettyOptionXss.isEmpty()) {
                jettyOptions = jettyOptions + " -Xss" + jettyOptionXss + "k";
            }
            // Java >= 24
            if (Integer.valueOf(System.getProperty("java.version").replaceFirst("^(\\d+).*", "$1")) >= 24) {
                jettyOptions = jettyOptions + " --sun-misc-unsafe-memory-access=allow";
            }
            // Trimming drops the leading space left when the base options were empty, and leaves
            // an empty string when nothing was set, which skips writing.
            jettyOptions = jettyOptions.trim();
            if (!jettyOptions.isEmpty() && envDir != null && envFile != null) {
                if (!Files.exists(envDir)) {
                    Files.createDirectories(envDir);
                }
                // Produces two lines: JAVA_OPTIONS puts the new options before any existing ones,
                // and JAVA is set to JAVA_HOME/bin/java only if JAVA is empty and that file
                // exists. %2$s reuses JAVA_HOME, and %n is the platform line separator.
                jettyOptions = String.format("JAVA_OPTIONS=\"%1$s ${JAVA_OPTIONS}\"%ntest -z \"$JAVA\" && test -f \"%2$s/bin/java\" && JAVA=\"%2$s/bin/java\"%n",
                        jettyOptions, idata.getVariable("JAVA_HOME"));
                // The file is written only as root or when the installing user is the Jetty user;
                // otherwise a warning is logged and nothing is written.
                if ("yes".equals(idata.getVariable("withRootPermissions")) || idata.getVariable("USER_NAME").equals(idata.getVariable("jettyUser"))) {
                    // Files.write creates or truncates the rc file and uses the platform default
                    // charset for the bytes.
                    Path p = Files.write(envFile, jettyOptions.getBytes());
                    try {
                        if ("yes".equals(idata.getVariable("withRootPermissions"))) {
                            // Ownership goes to the Jetty user only with root permissions; a
                            // failed lookup or chown is ignored and the file keeps its current
                            // owner.
                            UserPrincipalLookupService service = p.getFileSystem().getUserPrincipalLookupService();
                            UserPrincipal userPrincipal = service.lookupPrincipalByName(idata.getVariable("jettyUser"));
                            Files.setOwner(p, userPrincipal);
                        }
                    } catch (IOException e) {
                    }
                    try {
                        // Equivalent to mode 754 (rwxr-xr--); an IOException here is ignored.
                        Set<PosixFilePermission> perms =
                                new HashSet<>(Arrays.asList(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                                        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE,
                                        PosixFilePermission.OTHERS_READ));
                        Files.setPosixFilePermissions(p, perms);
                    } catch (IOException e) {
                    }
                    log("Java options are updated in \"" + envFile.toString() + "\".");
                } else {
                    log("WARNING: \"" + envFile.toString() + "\" couldn't be generated, therefore Java options couldn't be set");
                }
            }
        } else {
            throw new IOException("The Jetty user '" + idata.getVariable("jettyUser") + "' doesn't have a home directory"
                    + " -> Java options and Java location cannot be set in ~/." + serviceName + "rc");
        }
    }

    // jetty-home/modules/rewrite/jetty-rewrite-rules.xml -> jetty-base/etc/jetty-rewrite-rules.xml
    private void copyRewriteRulesXml(Path jettyHome, Path jettyBase) throws IOException {
        String oldFileName = "rewrite-rules.xml";
        String fileName = "jetty-rewrite-rules.xml";
        // An existing target is left untouched; otherwise it is copied from the rewrite module in
        // jetty home, or, failing that, an empty rule container is written.
        Path source = jettyHome.resolve("modules").resolve("rewrite").resolve(fileName);
        Path target = jettyBase.resolve("etc").resolve(fileName);
        Path oldTarget = jettyBase.resolve("etc").resolve(oldFileName);
        if (!Files.exists(target)) {
            if (Files.exists(source)) {
                Files.copy(source, target);
            } else {
                // A minimal Jetty configure document that defines the rule container without any
                // rules.
                String targetContent = """
                        <?xml version="1.0"?>
                        <!DOCTYPE Configure PUBLIC "-//Jetty//Configure//EN" "https://www.eclipse.org/jetty/configure_10_0.dtd">
                        <Configure id="Rewrite" class="org.eclipse.jetty.rewrite.handler.RuleContainer">
                        </Configure>
                        """;
                Files.write(target, targetContent.getBytes(StandardCharsets.UTF_8));
            }
        }
        // delete the outdated file
        try {
            // The old-named file is removed whether or not the new file was just created.
            Files.deleteIfExists(oldTarget);
        } catch (IOException e) {
        }
    }

    private void addInitModules(Path jettyBase, Integer oldJettyMainVersion) throws Throwable {
        // An unknown previous version (null) is handled like 11 or lower, so old modules go
        // through the ee11 renaming and filtering path.
        boolean oldJettyVersionIs11OrLower = oldJettyMainVersion == null ? true : (oldJettyMainVersion < 12);
        Path jocHome = Paths.get(idata.getInstallPath());
        Path jettyHome = jocHome.resolve("jetty");
        // the order of keyValuePairs in start.d/*.ini files could be different across versions
        // so they will be assigned again to the corresponding keys (only the existing key)
        Map<String, String> keyValuePairs = new HashMap<>();
        Set<String> modules = new HashSet<>();

        Path startIni = jettyBase.resolve("start.ini");
        Path startd = jettyBase.resolve("start.d");
        // Epoch seconds make backup names unique per run, e.g. 1700000000 gives
        // "start1700000000.ini-backup".
        long nowSeconds = Instant.now().getEpochSecond();
        Path backupStartIni = jettyBase.resolve("start" + nowSeconds + ".ini-backup");
        Path backupStartd = jettyBase.resolve("start" + nowSeconds + ".d-backup");

        boolean withStartIni = Files.exists(startIni);
        boolean withStartd = Files.exists(startd);

        // start.ini takes precedence: when it exists, start.d is not read, only moved aside.
        if (withStartIni) {
            // read jetty configuration from start.ini
            readActiveKeyValuePairsAndModulesFromIni(startIni, keyValuePairs, modules);
            
            // A leftover backup of the same name is removed first so the move doesn't fail on an
            // existing target.
            Files.deleteIfExists(backupStartIni);
            Files.move(startIni, backupStartIni, StandardCopyOption.ATOMIC_MOVE);
            if (withStartd) {
                // The old backup folder is deleted first because a move cannot replace a non-empty
                // directory.
                SOSFile.deleteFolder(backupStartd);
                Files.move(startd, backupStartd, StandardCopyOption.ATOMIC_MOVE);
            }
        } else if (withStartd) {
            // read jetty configuration from start.d/*.ini
            readActiveKeyValuePairsAndModulesInStartD(startd, keyValuePairs, modules);

            SOSFile.deleteFolder(backupStartd);
            // For Jetty 11 or lower, start.d is moved away; for 12 or higher it is copied, so
            // start.d stays in place and the copy serves as backup.
            if (oldJettyVersionIs11OrLower) {
                Files.move(startd, backupStartd, StandardCopyOption.ATOMIC_MOVE);
            } else {
                Files.createDirectories(backupStartd);
                SOSFile.copyFolder(startd, backupStartd);
            }
        }

        // jetty default setting
        keyValuePairs.put("jetty.httpConfig.sendServerVersion", "false");

        // modules doesn't need the module "deploy"
        modules.remove("deploy");

        // HTTP is disabled only if an existing configuration didn't use it
        boolean withoutHttp = (withStartIni || withStartd) && !modules.contains("http");
        // HTTPS is enabled only if an existing configuration used it
        boolean withHttps = (withStartIni || withStartd) && modules.contains("https");

        // Jetty will generate all start.d/*.ini files from scratch
        if (!oldJettyVersionIs11OrLower) {
            // old modules of jetty version 12 or higher are not taken over
            modules.clear();
        }

        // The java binary comes from JAVA_HOME, with ".exe" appended on Windows.
        String jettyStartJar = jettyHome.resolve("start.jar").toString();
        Path javaHome = Paths.get(idata.getVariable("JAVA_HOME"));
        String javaBin = javaHome.resolve("bin").resolve("java").toString();
        if (OsVersion.IS_WINDOWS) {
            javaBin = javaBin + ".exe";
        }
        // If jetty home doesn't exist, the whole module step is skipped and any backups made above
        // stay in place.
        if (Files.exists(jettyHome)) {
            copyRewriteRulesXml(jettyHome, jettyBase);
            if (oldJettyVersionIs11OrLower) {
                // some modules need the prefix "ee11-"
                modules = modules.stream().map(m -> modulesThatNeedEE11Prefix.contains(m) ? "ee11-" + m : m).collect(Collectors.toSet());
                try {
                    // find out with command "java -jar start.jar --list-all-modules", which modules exist
                    SOSCommandResult listModules = SOSShell.executeCommand(javaBin, "-jar", jettyStartJar, "--list-all-modules");
                    // When the listing fails, exits non-zero or prints nothing, no filtering
                    // happens; any exception here is ignored.
                    if (listModules.getExitCode() == 0 && !listModules.getStdOut().trim().isEmpty()) {
                        Set<String> allAvailableModules = Arrays.asList(listModules.getStdOut().trim().split("\n")).stream().filter(s -> s.contains(" -"))
                                .map(s -> s.trim().split("\\s", 2)).map(s -> s[0]).collect(Collectors.toSet());
                        // remove the modules that don't exist on current jetty version
                        modules.removeIf(m -> !allAvailableModules.contains(m));
                    }
                } catch (Throwable e) {
                }
            } else {
                // ignore old modules on jetty version 12 or higher
                modules.clear();
            }
            modules.addAll(standardModules);
            if (withHttps) {
                modules.addAll(httpsModules);
            }
            // Module order comes from a HashSet, so the comma-joined list has no fixed order.
            SOSCommandResult pr = SOSShell.executeCommand(javaBin, "-jar", jettyStartJar, "-Djetty.home=" + jettyHome.toString(),
                    "-Djetty.base=" + jettyBase.toString(), "--add-modules=" + String.join(",", modules));
            // On failure the new start.d is deleted and the originals restored. The exception
            // carries stderr if present, else stdout, else the exit code.
            if (pr.getExitCode() != 0) {
                log("Failed to add modules " + modules.toString() + " to " + startd.toString());
                // clean up
                SOSFile.deleteFolder(startd);
                // Restored only when the file existed before, which is why withStartIni and
                // withStartd were captured earlier.
                if (withStartIni && Files.exists(backupStartIni)) {
                    Files.move(backupStartIni, startIni, StandardCopyOption.ATOMIC_MOVE);
                }
                if (withStartd && Files.exists(backupStartd)) {
                    Files.move(backupStartd, startd, StandardCopyOption.ATOMIC_MOVE);
                }
                if (!pr.getStdErr().trim().isEmpty()) {
                    throw new Exception(pr.getStdErr().trim());
                } else if (!pr.getStdOut().trim().isEmpty()) {
                    throw new Exception(pr.getStdOut().trim());
                }
                throw new Exception("add modules returns exit code " + pr.getExitCode());
            }

            // Saved values are written first and the backups removed only afterwards, so a failure
            // while writing leaves the backups in place.
            assignKeyValuePairsToStartd(startd, keyValuePairs, withoutHttp);
            Files.deleteIfExists(backupStartIni);
            SOSFile.deleteFolder(backupStartd);
            
            if (!pr.getStdOut().trim().isEmpty()) {
                log(pr.getStdOut().trim());
            }
            if (!pr.getStdErr().trim().isEmpty()) {
                log(pr.getStdErr().trim());
            }
            log("... done");
        }
    }
    
    /**
     * Takes the major number of the start.jar manifest's Implementation-Version, e.g. "12.0.15"
     * gives 12. It returns 0 when start.jar is missing, the attribute is absent or any exception
     * occurs, such as a non-numeric version.
     */
    public static Integer jettyMainVersion(Path jettyHome) {
        Path startjar = jettyHome.resolve("start.jar");
        if (!Files.exists(startjar)) {
            return 0;
        }
        try (JarFile jf = new JarFile(startjar.toFile())) {
            Manifest manifest = jf.getManifest();
            String version = manifest.getMainAttributes().getValue("Implementation-Version");
            if (version != null) {
                String[] versionParts = version.trim().split("\\.", 2);
                if (versionParts.length > 0) {
                    return Integer.valueOf(versionParts[0]);
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    private void readActiveKeyValuePairsAndModulesInStartD(Path startd, Map<String, String> keyValuePairs, Set<String> modules) throws IOException {
        try (Stream<Path> files = Files.list(startd)) {
            // Files.list is not recursive, so only .ini files directly inside start.d are read;
            // files come in no guaranteed order.
            files.filter(f -> f.getFileName().toString().endsWith(".ini")).forEach(ini -> readActiveKeyValuePairsAndModulesFromIni(ini,
                    keyValuePairs, modules));
        }
    }

    private void readActiveKeyValuePairsAndModulesFromIni(Path ini, Map<String, String> keyValuePairs, Set<String> modules) {
        try {
            Files.readAllLines(ini).forEach(line -> {
                // Commented lines are skipped, and a line needs a non-empty key before "=", e.g.
                // "jetty.http.port=8080" goes to the map.
                if (!line.trim().startsWith("#") && line.matches("[^=]+=.*")) {
                    String[] keyValue = line.split("=", 2);
                    String key = keyValue[0].trim();
                    String value = keyValue[1].trim();
                    // A module value may list several modules, e.g. "--module=https,ssl" adds
                    // "https" and "ssl".
                    if (isModule(key)) {
                        modules.addAll(Arrays.asList(value.split("\\s*,\\s*")));
                    } else {
                        // A key seen again in a later line or file overwrites the earlier value.
                        keyValuePairs.put(key, value);
                    }
                }
            });
        } catch (IOException e) {
            // The lambda can't throw checked exceptions, so the IOException leaves as
            // UncheckedIOException and aborts addInitModules.
            throw new UncheckedIOException(e);
        }
    }

    /** example: --module=http for module http */
    private boolean isModule(String key) {
        // Matches exactly "--module" or "--modules", nothing else.
        return key.matches("--modules?");
    }

    private void assignKeyValuePairsToStartd(Path startd, Map<String, String> keyValuePairs, boolean withoutHttp) throws IOException {
        try (Stream<Path> files = Files.list(startd)) {
            files.filter(f -> f.getFileName().toString().endsWith(".ini")).forEach(f -> assignKeyValuePairsToIni(f, keyValuePairs, withoutHttp));
        }
    }

    private void assignKeyValuePairsToIni(Path ini, Map<String, String> keyValuePairs, boolean withoutHttp) {

        // An AtomicInteger is used because the lambda cannot assign a local int.
        AtomicInteger changes = new AtomicInteger(0);
        Function<String, String> mapLine = line -> {
            // Only a line that enables http alone is disabled; "--module=http,https" doesn't match
            // and stays active.
            if (withoutHttp && line.trim().matches("--modules?\\s*=\\s*http")) {
                changes.getAndIncrement(); // count it as change
                return "# --modules=http";
            } else if (line.trim().matches("#*\\s*jetty\\.[^=]+=.*")) {
                String[] keyValue = line.trim().split("=", 2);
                String key = keyValue[0].trim().replaceFirst("^#*\\s*", "");
                // A line is rewritten when its key was saved and the line is commented or its raw
                // value differs, e.g. saved port 8443 turns "# jetty.http.port=8080" into
                // "jetty.http.port=8443". Saved keys missing from the file are not appended.
                if (keyValuePairs.containsKey(key) && (keyValue[0].trim().startsWith("#") || !keyValuePairs.get(key).equals(keyValue[1]))) {
                    changes.getAndIncrement();
                    return key + "=" + keyValuePairs.get(key);
                }
            }
            return line;
        };

        try {
            List<String> lines = Files.readAllLines(ini).stream().map(mapLine).collect(Collectors.toList());
            // save file only if there are changes
            if (changes.get() > 0) {
                Files.write(ini, lines);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void copyLog4j2Configuration(Path jocResources) {
        /*
         * jetty-base/resources/joc/log4j2.xml
         */

        try {
            String log4j2baseName = "log4j2.xml";
            Path log4j2File = jocResources.resolve(log4j2baseName);
            Path log4j2ExampleFile = jocResources.resolve(log4j2baseName + "-example");

            boolean oldlog4j2Exists = Files.exists(log4j2File);

            // replace ../logs -> logs and set date format to yyyy-MM-dd'T'HH:mm:ss,SSSX
            if (oldlog4j2Exists) {
                // For example "../logs/joc.log" becomes "logs/joc.log" and "%d{ISO8601}" becomes
                // "%d{yyyy-MM-dd'T'HH:mm:ss,SSSX}". The file is rewritten even if no line changed.
                List<String> lines = Files.readAllLines(log4j2File).stream().map(l -> l.replaceAll("\\.\\./logs/", "logs/").replaceAll("%d\\{ISO8601\\}",
                        "%d{yyyy-MM-dd'T'HH:mm:ss,SSSX}")).collect(Collectors.toList());
                // each line, also the last one, ends with a line separator
                try (BufferedWriter writer = Files.newBufferedWriter(log4j2File)) {
                    lines.forEach(line -> {
                        try {
                            writer.write(line);
                            writer.newLine();
                        } catch (IOException e) {
                            // The wrapped exception reaches the outer catch and is logged like any
                            // other error.
                            throw new UncheckedIOException(e);
                        }
                    });
                }
            }

            // The example replaces log4j2.xml only when no log4j2.xml existed; if both exist, the
            // example stays.
            if (Files.exists(log4j2ExampleFile) && !oldlog4j2Exists) {
                Files.move(log4j2ExampleFile, log4j2File, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (Exception e) {
            log("... error occurred:");
            log(e);
        }
    }

    private void copyMetricsAuthConfiguration(Path jocResources) {
        /*
         * jetty-base/resources/joc/metrics-auth.properties
         */
        try {
            String metricsAuthBaseName = "metrics-auth.properties";
            Path metricsAuthFile = jocResources.resolve(metricsAuthBaseName);
            Path metricsAuthExampleFile = jocResources.resolve(metricsAuthBaseName + "-example");

            boolean oldMetricsAuthExists = Files.exists(metricsAuthFile);

            // An existing active file causes only the example to be deleted. Otherwise the example
            // is renamed to the active name or, if absent, a comment-only example is written while
            // the active file stays missing.
            if (!oldMetricsAuthExists) {
                if (Files.exists(metricsAuthExampleFile)) {
                    Files.move(metricsAuthExampleFile, metricsAuthFile, StandardCopyOption.ATOMIC_MOVE);
                } else {
                    List<String> metricsAuthLines = new ArrayList<>();
                    metricsAuthLines.add("#############################################################");
                    metricsAuthLines.add("# Access to the /joc/metrics endpoint is ruled by the ReadMetrics role");
                    metricsAuthLines.add("# <username>: <password> [,<rolename> ...]");
                    metricsAuthLines.add("# <password> in plain text without a prefix otherwise MD5:... or OBF:...");
                    // Files.write with a list writes UTF-8 and ends every line, the last included,
                    // with a line separator.
                    Files.write(metricsAuthExampleFile, metricsAuthLines);
                }
            } else {
                Files.deleteIfExists(metricsAuthExampleFile);
            }
        } catch (Exception e) {
            // Errors are logged rather than rethrown, so the calling install or update step
            // continues.
            log("... error occurred:");
            log(e);
        }
    }

}
