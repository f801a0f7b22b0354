/*
 * Rebuilds the installed joc.properties from the line layout of the setup's template while keeping
 * the user's values. process loads the current file and the template into Properties, then walks
 * the template line by line. Each key is written with a value taken from the current file, the
 * template or installer variables. The result replaces the current file in UTF-8, and the one-file
 * overload does nothing.
 */
package com.jalsavex.izpack.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigureJocProperties extends ProcessConfigFileHelper {

    @Override
    protected String getConfigFilename() {
        return "joc.properties";
    }

    @Override
    protected String getConfigDir() {
        return idata.getVariable("APPDATA_PATH");
    }

    @Override
    protected String getConfigSubDir() {
        return "resources" + File.separator + "joc";
    }

    @Override
    protected void process(File configTmpFile) throws Exception {

    }

    @Override
    protected void process(File jocProp, File jocTmpProp) throws Exception {
        BufferedReader inStream = new BufferedReader(new InputStreamReader(new FileInputStream(jocProp), "UTF-8"));
        Properties curProps = new Properties();
        curProps.load(inStream);
        inStream.close();

        inStream = new BufferedReader(new InputStreamReader(new FileInputStream(jocTmpProp), "UTF-8"));
        Properties newProps = new Properties();
        newProps.load(inStream);
        inStream.close();

        // The template is read a second time as text so its comments and order are kept, while
        // values come from the loaded Properties.
        inStream = new BufferedReader(new InputStreamReader(new FileInputStream(jocTmpProp), "UTF-8"));
        StringWriter writer = new StringWriter();
        String str = "";
        String key = "";
        String val = "";
        Pattern keyValuePattern = Pattern.compile("^([^\\s=#]+)(\\s*=\\s*)(.*)");
        Pattern commentedKeyValuePattern = Pattern.compile("^#([^\\s=#]+)(\\s*=\\s*)(.*)");
        Matcher matcher = null;
        while ((str = inStream.readLine()) != null) {
            if (str.trim().isEmpty() || str.startsWith("###")) {
                // empty line or heading comment
                writer.append(str + newline);
                continue;
            }
            if (str.startsWith("#")) {
                // commented-out entry: written as an active entry if the key is present in the current properties
                matcher = commentedKeyValuePattern.matcher(str);
                if (matcher.find()) {
                    key = matcher.group(1);
                    val = matcher.group(3);
                    if (curProps.containsKey(key)) {
                        // Backslashes are doubled because Properties.load removed their escaping,
                        // so a loaded C:\dir is written as C:\\dir and reads back unchanged.
                        val = curProps.getProperty(key).replace("\\", "\\\\");
                        if (val.contains(";")) {
                            // Each semicolon ends a line with a continuation backslash and the
                            // rest moves to a tab-indented line. For example, a;b becomes "a; \"
                            // followed by a line holding b, and loading joins it back to a; b.
                            val = val.replaceAll(";\\s*", "; \\\\" + newline + "\t\t\t");
                        }
                        writer.append(key + matcher.group(2) + val + newline);
                        continue;
                    }
                }
                writer.append(str + newline);
                continue;
            }
            // Lines that match no pattern, such as indented continuation lines of a template
            // value, are not copied; the full value is written on its key line instead.
            matcher = keyValuePattern.matcher(str);
            if (matcher.find()) {
                key = matcher.group(1);
                val = matcher.group(3);
                // The hibernate file setting always takes the template's value.
                if ("hibernate_configuration_file".equals(key)) {
                    writer.append(key + matcher.group(2) + newProps.getProperty(key).replace("\\", "\\\\") + newline);
                    continue;
                }
                if (curProps.containsKey(key)) {
                    val = curProps.getProperty(key).replace("\\", "\\\\");
                } else {
                    val = newProps.getProperty(key).replace("\\", "\\\\");
                }
                try {
                    // Timeouts below 5 are raised to 5. A value that is not a whole number makes
                    // parseInt throw and is kept as is.
                    if ("controller_socket_timeout".equals(key) && Integer.parseInt(val) < 5) {
                        val = "5";
                    }
                } catch (Exception e) {
                    // nothing to do
                }
                // These four keys always take the installer's answers, overriding both files.
                if ("title".equals(key)) {
                    val = idata.getVariable("jocTitle");
                }
                if ("cluster_id".equals(key)) {
                    val = idata.getVariable("jocClusterId");
                }
                if ("ordering".equals(key)) {
                    val = idata.getVariable("ordering");
                }
                if ("create_db_tables".equals(key)) {
                    val = idata.getVariable("createTablesByJoc");
                }
                if ("comments".equals(key) && val.contains(";")) {
                    val = val.replaceAll(";\\s*", "; \\\\" + newline + "\t\t\t");
                }
                writer.append(key + matcher.group(2) + val + newline);
            }
        }
        inStream.close();
        Writer out = new OutputStreamWriter(new FileOutputStream(jocProp), "UTF-8");
        out.write(writer.toString());
        out.close();
        writer.close();
    }
}
