/*
 * Comments out selected --module= lines in start.ini under APPDATA_PATH. run registers the modules
 * to disable, here only logging. deactivateModules rebuilds the file through a line consumer that
 * records each hit in the same map. The file is written back only when some module was found, and
 * errors are logged without failing the step.
 */
package com.jalsavex.izpack.process;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class DeactivateJettyModules extends ProcessHelper {

    /**
     * Maps each module name to whether a matching line was found and commented out.
     */
    private Map<String, Boolean> modules = new HashMap<String, Boolean>();

    @Override
    public boolean run(String[] args) throws Exception {
        try {
            modules.put("logging", false);

            deactivateModules(Paths.get(idata.getVariable("APPDATA_PATH"), "start.ini"));
        } catch (Exception e) {
            log(e);
        }
        return true;
    }

    public void deactivateModules(Path startIni) throws Exception {
        if (Files.exists(startIni)) {

            writeHeader("Deactivate old Jetty modules in ./jetty_base/start.ini");

            if (Files.isWritable(startIni) && Files.isReadable(startIni)) {

                StringBuilder writer = new StringBuilder();
                Consumer<String> consumer = new Consumer<String>() {

                    @Override
                    public void accept(String line) {
                        // Only the exact name after --module= matches, so --module=logging,http is
                        // left alone; lines already starting with # never match, so a second run
                        // changes nothing.
                        if (line.trim().startsWith("--module=")) {
                            String moduleName = line.trim().replaceFirst("^\\s*--module=", "");
                            if (modules.containsKey(moduleName)) {
                                // The # goes before the untrimmed line, e.g. --module=logging
                                // becomes #--module=logging.
                                writer.append("#");
                                modules.put(moduleName, true);
                            }
                        }
                        writer.append(line).append(newline);
                    }
                };

                Files.readAllLines(startIni).forEach(consumer);

                if (modules.containsValue(true)) {
                    // Written as UTF-8, the charset readAllLines uses to read it.
                    Files.write(startIni, writer.toString().getBytes(StandardCharsets.UTF_8));

                    for (String module : modules.keySet()) {
                        if (modules.get(module)) {
                            log("... module %s is deactivated", module);
                        }
                    }
                } else {
                    log("... nothing to do");
                }
            } else {
                throw new Exception(startIni.toString() + " is not readable or writable");
            }

        }
    }
}
