/*
 * Stand-in for the SQL script tool that InstallDbTables starts in a JVM of its own:
 *
 *   SOSHibernateFileProcessor <hibernate.cfg.xml> <scriptDir> <script.sql> -execute-from-setup
 *
 * It reads driver class, URL, user and password from the hibernate file, loads the driver from its
 * class path and runs the statements of the script over JDBC. It logs to stderr: exit code 0 with
 * the number of statements, or exit code 1 with the error.
 */
package com.jalsavex.commons.hibernate;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SOSHibernateFileProcessor {

    public static void main(String[] args) {
        try {
            Map<String, String> props = new HashMap<String, String>();
            NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Paths.get(args[0]).toFile())
                    .getElementsByTagName("property");
            for (int i = 0; i < properties.getLength(); i++) {
                Element prop = (Element) properties.item(i);
                props.put(prop.getAttribute("name"), prop.getTextContent().trim());
            }
            Class.forName(get(props, "driver_class", "driver"));
            String script = new String(Files.readAllBytes(Paths.get(args[1], args[2])), StandardCharsets.UTF_8);
            int count = 0;
            try (Connection conn = DriverManager.getConnection(get(props, "url", "url"), get(props, "username", "user"), get(props, "password",
                    "password")); Statement stmt = conn.createStatement()) {
                // statements end with a semicolon at the end of a line; comment lines are skipped
                for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
                    if (!sql.trim().isEmpty()) {
                        stmt.execute(sql);
                        count++;
                    }
                }
            }
            System.err.println(args[2] + ": " + count + " statements executed");
        } catch (Exception e) {
            System.err.println(args.length > 2 ? args[2] + ": " + e : e.toString());
            System.exit(1);
        }
    }

    private static String get(Map<String, String> props, String hibernateName, String jakartaName) {
        String value = props.get("hibernate.connection." + hibernateName);
        return value != null ? value : props.get("jakarta.persistence.jdbc." + jakartaName);
    }
}
