/*
 * Stand-in for the SQL script tool that InstallDbTables starts in a JVM of its own:
 *
 *   SOSHibernateFileProcessor <hibernate.cfg.xml> <scriptDir> <script.sql> -execute-from-setup
 *
 * It reads driver class, URL, user and password from the hibernate file, loads the driver from its
 * class path and runs the statements of the script over JDBC; a semicolon in quoted text or in a
 * dollar-quoted body does not end a statement. It logs to stderr: exit code 0 with
 * the number of statements, or exit code 1 with the error.
 */
package com.jalsavex.commons.hibernate;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
                for (String sql : split(script.replaceAll("(?m)^\\s*--.*$", ""))) {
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

    /**
     * Statements end with a semicolon at the end of a line, outside quoted text ('...', "...") and
     * dollar-quoted bodies ($$...$$, $tag$...$tag$); comment lines are skipped before.
     */
    private static List<String> split(String script) {
        List<String> statements = new ArrayList<String>();
        Matcher dollarTag = Pattern.compile("\\$([A-Za-z_][A-Za-z_0-9]*)?\\$").matcher(script);
        Matcher lineEnd = Pattern.compile("\\s*(\\r?\\n|$)").matcher(script);
        String quote = null;
        int start = 0;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (quote != null) {
                if (script.startsWith(quote, i)) {
                    i += quote.length() - 1;
                    quote = null;
                }
            } else if (c == '\'' || c == '"') {
                quote = String.valueOf(c);
            } else if (c == '$' && dollarTag.region(i, script.length()).lookingAt()) {
                quote = dollarTag.group();
                i = dollarTag.end() - 1;
            } else if (c == ';' && lineEnd.region(i + 1, script.length()).lookingAt()) {
                statements.add(script.substring(start, i));
                start = i + 1;
            }
        }
        statements.add(script.substring(start));
        return statements;
    }

    private static String get(Map<String, String> props, String hibernateName, String jakartaName) {
        String value = props.get("hibernate.connection." + hibernateName);
        return value != null ? value : props.get("jakarta.persistence.jdbc." + jakartaName);
    }
}
