/*
 * Merges the existing joc.properties under APPDATA_PATH/resources/joc with the newly delivered
 * file jocTmpProp. Both are loaded as Properties, then the new file is read line by line: its
 * layout and comments are kept. Values come from the existing file when it has the key, otherwise
 * from the new one, and a few keys are forced from installer variables. Keys from furtherProps
 * that only the old file has are appended, and the result overwrites jocProp in UTF-8.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigureJocProperties extends ProcessConfigFileHelper {

    /**
     * Extra keys kept from an old file; a non-empty value is written as a "### see" heading above
     * the key.
     */
    private static final Map<String, String> furtherProps = Collections.<String, String>unmodifiableMap(new HashMap<String, String>() {

        private static final long serialVersionUID = 1L;

        {
            put("running_task_log_event_based", "https://tracker.example/browse/JOC-2114");
        }
    });
    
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
        // Nothing to do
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
        
        // The new file is opened a third time to copy its lines in order.
        inStream = new BufferedReader(new InputStreamReader(new FileInputStream(jocTmpProp), "UTF-8"));
        StringWriter writer = new StringWriter();

        String str = "";
        String key = "";
        String val = "";

        // The key excludes whitespace, "=" and "#". Group 2 keeps the original separator with its
        // spacing.
        Pattern keyValuePattern = Pattern.compile("^([^\\s=#]+)(\\s*=\\s*)(.*)");
        Pattern commentedKeyValuePattern = Pattern.compile("^#([^\\s=#]+)(\\s*=\\s*)(.*)");

        Matcher matcher = null;

        while ((str = inStream.readLine()) != null) {
            // Blank lines and "###" comment headings are copied unchanged.
            if (str.trim().isEmpty() || str.startsWith("###")) {
                writer.append(str + newline);
                continue;
            }

            // A commented-out assignment becomes active when the old file set that key: "#foo = x"
            // with old foo=y is written as "foo = y".
            if (str.startsWith("#")) {
                matcher = commentedKeyValuePattern.matcher(str);
                if (matcher.find()) {
                    key = matcher.group(1);
                    val = matcher.group(3);
                    if (curProps.containsKey(key)) {
                        // Properties.load removed escaping, so backslashes are doubled again,
                        // turning C:\x into C:\\x.
                        val = curProps.getProperty(key).replace("\\", "\\\\");
                        if (val.contains(";")) {
                            // Each semicolon starts a continuation line: "a;b" becomes "a; \",
                            // then a line break, three tabs and "b".
                            val = val.replaceAll(";\\s*", "; \\\\" + newline + "\t\t\t");
                        }
                        writer.append(key + matcher.group(2) + val + newline);
                        continue;
                    }
                }
                writer.append(str + newline);
                continue;
            }

            // Lines matching neither pattern, such as the new file's indented continuation lines,
            // are dropped, since each merged value is written whole.
            matcher = keyValuePattern.matcher(str);
            if (matcher.find()) {
                key = matcher.group(1);
                val = matcher.group(3);
                
                // always take the value of the new file
                if ("hibernate_configuration_file".equals(key)) {
                    writer.append(key + matcher.group(2) + newProps.getProperty(key).replace("\\", "\\\\") + newline);
                    continue;
                }

                if (curProps.containsKey(key)) {
                    val = curProps.getProperty(key).replace("\\", "\\\\");
                } else {
                    val = newProps.getProperty(key).replace("\\", "\\\\");
                }
                
                // ensure a minimum of 5
                try {
                    // A numeric timeout below 5, such as 3, is raised to 5.
                    if ("controller_socket_timeout".equals(key) && Integer.parseInt(val) < 5) {
                        val = "5";
                    }
                } catch (Exception e) {
                    // keep a non-numeric value
                }
                
                // These installer variables take precedence over both files and are written
                // without backslash escaping.
                if ("title".equals(key)) {
                    val = idata.getVariable("jocTitle");
                }
                if ("cluster_id".equals(key)) {
                    val =  idata.getVariable("jocClusterId");
                }
                if ("ordering".equals(key)) {
                    val =  idata.getVariable("ordering");
                }
                if ("create_db_tables".equals(key)) {
                    val =  idata.getVariable("createTablesByJoc");
                }
                // Among active lines, only comments gets the semicolon line splitting.
                if ("comments".equals(key) && val.contains(";")) {
                    val = val.replaceAll(";\\s*", "; \\\\" + newline + "\t\t\t");
                }

                writer.append(key + matcher.group(2) + val + newline);
            }

        }
        
        // additional options not in the joc.properties delivered by the installer
        for (Map.Entry<String, String> prop : furtherProps.entrySet()) {
            // Added only when the old file has the key and the new file lacks it, so no key is
            // written twice.
            if (curProps.containsKey(prop.getKey()) && !newProps.containsKey(prop.getKey())) {
                writer.append(newline + newline);
                if (!prop.getValue().isEmpty()) {
                    writer.append("### see " + prop.getValue() + newline + newline);
                }
                writer.append(prop.getKey() + " = " + curProps.getProperty(prop.getKey()).replace("\\", "\\\\") + newline); 
            }
        }
        inStream.close();

        // Written after all three readers have been closed, replacing jocProp in place.
        Writer out = new OutputStreamWriter(new FileOutputStream(jocProp), "UTF-8");
        out.write(writer.toString());
        out.close();

        writer.close();
    }

}
