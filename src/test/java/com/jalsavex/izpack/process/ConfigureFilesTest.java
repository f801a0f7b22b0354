/*
 * Exercises the install jobs that rewrite configuration files under a temporary data folder: the
 * controller's and private HOCON files, the web front end's properties file and the Hibernate XML.
 * Each test writes a user file and, where the job reads one, a template whose name starts with
 * tmp_, then sets installer variables and runs the job. It reads the result back with the Typesafe
 * Config parser, java.util.Properties or XmlInfo. The assertions fix which side wins on a shared
 * key, which keys are dropped or added, and that the template is gone afterwards.
 */
package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsavex.izpack.JobTestSupport;
import com.jalsavex.izpack.util.XmlInfo;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigureFilesTest extends JobTestSupport {

    /**
     * A MySQL-style Hibernate file with an explicit UTF-8 declaration and a c3p0 pool setting.
     * Several tests derive variants with String.replace, so the exact substrings they replace,
     * such as the URL, the encoding attribute and the password line followed by the dialect line,
     * must stay in this text.
     */
    private static final String HIBERNATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hibernate-configuration>\n<session-factory>\n"
            + "<property name=\"hibernate.connection.driver_class\">org.mariadb.jdbc.Driver</property>\n"
            + "<property name=\"hibernate.connection.url\">jdbc:mysql://oldhost:3306/JOC</property>\n"
            + "<property name=\"hibernate.connection.username\">old</property>\n"
            + "<property name=\"hibernate.connection.password\">old</property>\n"
            + "<property name=\"hibernate.dialect\">org.hibernate.dialect.MySQLDialect</property>\n"
            + "<property name=\"hibernate.c3p0.min_size\">5</property>\n" + "</session-factory>\n</hibernate-configuration>\n";

    /**
     * Points the two path variables at folders under tmp and returns the config folder below the
     * data path. Nothing is created here; callers write into that folder directly and rely on
     * write to create the missing parents.
     */
    private Path config() {
        set("APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString());
        return tmp.resolve("data/config");
    }

    @Test
    void controllerConfKeepsUserValuesAndDropsBackupNodeOfNonStandby() throws Exception {
        // The user file holds its own controller id, a keystore with only a file, the backup-node
        // flag and a top-level key outside js7.
        Path conf = write(config().resolve("controller.conf"), "js7 { controller.id = mine\n web.https.keystore { file = user.p12 }\n"
                + " journal.cluster.node.is-backup = yes }\nother = 1\n");
        // The template differs on controller.id, adds an alias to the keystore and adds
        // journal.sync, so each merge rule shows up in a separate key.
        write(conf.resolveSibling("tmp_controller.conf"), "js7 { controller.id = template\n web.https.keystore { file = t.p12, alias = x }\n"
                + " journal.sync = on }\n");
        set("isStandby", "no");

        // The job's return value is asserted before any file is read, so a failed run stops the
        // test before the parser reports a misleading missing key.
        assertTrue(runJob(ConfigureControllerConf.class));

        Config result = ConfigFactory.parseFile(conf.toFile());
        // The user's controller id wins over the template's, while journal.sync, which only the
        // template has, is carried over as on.
        assertEquals("mine", result.getString("js7.controller.id"));
        assertEquals("on", result.getString("js7.journal.sync"));
        // With isStandby set to no, the whole js7.journal.cluster path is absent, so no empty
        // object is left behind once is-backup is removed.
        assertFalse(result.hasPath("js7.journal.cluster"));
        // the user's keystore replaces the template's as a whole
        assertFalse(result.hasPath("js7.web.https.keystore.alias"));
        // The key other exists only in the user file and does not reach the result.
        assertFalse(result.hasPath("other"));
        // The template is deleted once the merge is done.
        assertFalse(Files.exists(conf.resolveSibling("tmp_controller.conf")));
    }

    @Test
    void controllerConfOfNewStandbyIsTheTemplateWithBackupNode() throws Exception {
        // No controller.conf exists yet, so the template alone is the input.
        write(config().resolve("tmp_controller.conf"), "js7 { controller.id = template }\n");
        set("isStandby", "yes");

        // For a new standby the result is the template unchanged plus the backup-node flag set to
        // yes.
        assertTrue(runJob(ConfigureControllerConf.class));

        Config result = ConfigFactory.parseFile(tmp.resolve("data/config/controller.conf").toFile());
        assertEquals("template", result.getString("js7.controller.id"));
        assertEquals("yes", result.getString("js7.journal.cluster.node.is-backup"));
        // Here too the template file is gone after the run.
        assertFalse(Files.exists(tmp.resolve("data/config/tmp_controller.conf")));
    }

    @Test
    void privateConfMergesOrTakesTheTemplate() throws Exception {
        Path dir = config().resolve("private");
        // First run: only the template exists, so private.conf ends up with the template's user a.
        write(dir.resolve("tmp_private.conf"), "js7 { auth.users.a = x\n web.https.truststores = [ { file = t } ] }\n");
        assertTrue(runJob(ConfigurePrivateConf.class));
        assertEquals("x", ConfigFactory.parseFile(dir.resolve("private.conf").toFile()).getString("js7.auth.users.a"));

        // Second run: a user file with a different user and truststore, and the template written
        // again so that both files are present.
        write(dir.resolve("private.conf"), "js7 { auth.users.b = y\n web.https.truststores = [ { file = u } ] }\n");
        write(dir.resolve("tmp_private.conf"), "js7 { auth.users.a = x\n web.https.truststores = [ { file = t } ] }\n");
        assertTrue(runJob(ConfigurePrivateConf.class));
        Config result = ConfigFactory.parseFile(dir.resolve("private.conf").toFile());
        // Both users are in the result, so the auth.users entries of the two files are merged
        // rather than one file replacing the other.
        assertEquals("x", result.getString("js7.auth.users.a"));
        assertEquals("y", result.getString("js7.auth.users.b"));
        // The first truststore entry is the user's file u, not the template's t.
        assertEquals("u", result.getConfigList("js7.web.https.truststores").get(0).getString("file"));
    }

    @Test
    void jocPropertiesAreRebuiltFromTheTemplate() throws Exception {
        set("APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString(), "jocTitle", "Primary",
                "jocClusterId", "joc", "ordering", "1", "createTablesByJoc", "true");
        // The job works on the properties file under data/resources/joc, which the APPDATA_PATH
        // set just above determines.
        Path dir = tmp.resolve("data/resources/joc");
        // The user file covers keys the installer variables override, a key that is commented out
        // in the template, and a key the template lacks. Its Windows path is written with escaped
        // backslashes as a properties file needs.
        write(dir.resolve("joc.properties"), "title = Old\ncluster_id = old\nordering = 5\ncustom = kept\ncommented = on\n"
                + "controller_socket_timeout = 2\nhibernate_configuration_file = old.xml\nrunning_task_log_event_based = true\n"
                + "log_dir = C:\\\\ProgramData\\\\joc\n");
        // The template starts with a comment line, leaves the variable-driven keys empty and holds
        // a key the user file lacks.
        write(dir.resolve("tmp_joc.properties"), "### section\ntitle = \ncluster_id = \nordering = 0\ncreate_db_tables = false\n"
                + "custom = new\nadded = 1\n#commented = off\ncontroller_socket_timeout = 10\nhibernate_configuration_file = new.xml\nlog_dir = \n");

        assertTrue(runJob(ConfigureJocProperties.class));

        Properties props = new Properties();
        props.load(Files.newBufferedReader(dir.resolve("joc.properties")));
        // title, cluster_id, ordering and create_db_tables come from jocTitle, jocClusterId,
        // ordering and createTablesByJoc, overriding both files.
        assertEquals("Primary", props.getProperty("title"));
        assertEquals("joc", props.getProperty("cluster_id"));
        assertEquals("1", props.getProperty("ordering"));
        assertEquals("true", props.getProperty("create_db_tables"));
        // custom keeps the user's value kept over the template's new, while added comes in from
        // the template.
        assertEquals("kept", props.getProperty("custom"));
        assertEquals("1", props.getProperty("added"));
        // commented, which the template only has as a comment line, keeps the user's active value
        // on.
        assertEquals("on", props.getProperty("commented"));
        assertEquals("5", props.getProperty("controller_socket_timeout"));
        // For hibernate_configuration_file the template's new.xml replaces the user's old.xml.
        assertEquals("new.xml", props.getProperty("hibernate_configuration_file"));
        // running_task_log_event_based exists only in the user file and is kept.
        assertEquals("true", props.getProperty("running_task_log_event_based"));
        // The loaded value is C:\ProgramData\joc, so the backslashes are still escaped in the
        // rewritten file; unescaped, Properties.load would drop them.
        assertEquals("C:\\ProgramData\\joc", props.getProperty("log_dir"));
        // The result starts with the template's header comment, so the file follows the template's
        // layout.
        assertTrue(read(dir.resolve("joc.properties")).startsWith("### section"));
    }

    @Test
    void hibernateXmlTakesTheDatabaseVariablesAndHikari() throws Exception {
        set("APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString(), "databaseUser", "new",
                "databasePassword", "secret", "jdbcConnectionDriver", "org.mariadb.jdbc.Driver", "databaseHost", "newhost", "databasePort",
                "3307", "databaseSchema", "JOC2", "hibernateDialect", "");
        // The existing file points at oldhost:3306/JOC with a MySQL dialect and a c3p0 pool.
        Path cfg = write(tmp.resolve("data/resources/joc/hibernate.cfg.xml"), HIBERNATE);

        assertTrue(runJob(ConfigureHibernateXml.class));

        XmlInfo xml = new XmlInfo(cfg);
        // Host, port and schema are replaced from databaseHost, databasePort and databaseSchema
        // inside the existing jdbc:mysql URL: oldhost:3306/JOC becomes newhost:3307/JOC2.
        assertEquals("jdbc:mysql://newhost:3307/JOC2", xml.getDBUrl().getTextContent());
        assertEquals("new", xml.getDBUser().getTextContent());
        assertEquals("secret", xml.getDBPassword().getTextContent());
        // The empty hibernateDialect variable removes the dialect element rather than leaving it
        // empty.
        assertEquals(null, xml.getDBDialect());
        // The HikariCP provider class is set and the c3p0 settings are removed.
        assertEquals("org.hibernate.hikaricp.internal.HikariCPConnectionProvider", xml.getHibernateElement("connection.provider_class")
                .getTextContent());
        assertFalse(xml.hasC3P0Configuration());
    }

    @Test
    void hibernateUrlKeepsThePartsWhoseVariablesAreUnset() throws Exception {
        set("APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString(), "databasePort", "3307");
        Path cfg = write(tmp.resolve("data/resources/joc/hibernate.cfg.xml"), HIBERNATE);

        assertTrue(runJob(ConfigureHibernateXml.class));
        assertEquals("jdbc:mysql://oldhost:3307/JOC", new XmlInfo(cfg).getDBUrl().getTextContent());

        // an H2 URL stays when jdbcConnectionUrl is unset
        write(cfg, HIBERNATE.replace("jdbc:mysql://oldhost:3306/JOC", "jdbc:h2:./joc"));
        set("databaseConfigurationMethod", "h2");
        assertTrue(runJob(ConfigureHibernateXml.class));
        assertEquals("jdbc:h2:./joc", new XmlInfo(cfg).getDBUrl().getTextContent());
    }

    @Test
    void hibernateConfFileOfTheUserIsCopiedWithHikari() throws Exception {
        // a file without encoding declaration is written in UTF-8
        Path source = write(tmp.resolve("my/hibernate.xml"), HIBERNATE.replace(" encoding=\"UTF-8\"", ""));
        Path dir = Files.createDirectories(tmp.resolve("data/resources/joc"));
        // A stale temporary copy is left in the target folder to check that the job removes it.
        write(dir.resolve("tmp_hibernate.cfg.xml"), "left over");
        set("APPDATA_PATH", tmp.resolve("data").toString(), "LOGDIR_PATH", tmp.resolve("logs").toString(), "hibernateConfFile", source
                .toString());

        assertTrue(runJob(CopyHibernateConfFile.class));

        // The copy keeps the user's URL and gains a HikariCP pool size of 10.
        XmlInfo xml = new XmlInfo(dir.resolve("hibernate.cfg.xml"));
        assertEquals("jdbc:mysql://oldhost:3306/JOC", xml.getDBUrl().getTextContent());
        assertEquals("10", xml.getHibernateElement("hikari.maximumPoolSize").getTextContent());
        assertFalse(Files.exists(dir.resolve("tmp_hibernate.cfg.xml")));

        // a file in another encoding is written in that encoding
        Files.write(source, HIBERNATE.replace("UTF-8", "ISO-8859-1").replace(">old</property>\n<property name=\"hibernate.dialect",
                ">j\u00f6c</property>\n<property name=\"hibernate.dialect").getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(runJob(CopyHibernateConfFile.class));
        // Reading back jöc shows that the written bytes and the declared encoding still agree.
        assertEquals("j\u00f6c", new XmlInfo(dir.resolve("hibernate.cfg.xml")).getDBPassword().getTextContent());
    }
}
