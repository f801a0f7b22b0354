/*
 * Updates the installed hibernate.cfg.xml in place from the installer's database variables.
 * process parses the file and applies addHikari. It then updates the user, password, dialect and
 * driver elements through updateDbElement and the connection URL through updateUrl; each helper
 * returns true when it changed nothing. The file is rewritten only if some step changed something,
 * and the temp copy is deleted either way. The one-file overload does nothing.
 */
package com.jalsavex.izpack.process;

import com.jalsavex.izpack.util.XmlInfo;

import java.io.File;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class ConfigureHibernateXml extends ProcessConfigFileHelper {

    @Override
    protected String getConfigFilename() {
        return "hibernate.cfg.xml";
    }

    @Override
    protected String getConfigDir() {
        return idata.getVariable("APPDATA_PATH");
    }

    @Override
    protected String getConfigSubDir() {
        return "resources/joc";
    }

    @Override
    protected void process(File configTmpFile) throws Exception {

    }

    @Override
    protected void process(File hibernateCfg, File hibernateTmpCfg) throws Exception {

        XmlInfo hibernateDom = new XmlInfo(hibernateCfg);

        boolean nothingToDo = addHikari(hibernateDom);

        // A changed driver sets driverHasChanged, which makes updateUrl replace the whole URL with
        // jdbcConnectionUrl instead of patching host, port and schema.
        boolean driverHasChanged = false;
        Element dbUserElem = hibernateDom.getDBUser();
        if (!updateDbElement("databaseUser", dbUserElem)) {
            nothingToDo = false;
        }
        Element dbPasswordElem = hibernateDom.getDBPassword();
        if (!updateDbElement("databasePassword", dbPasswordElem)) {
            nothingToDo = false;
        }
        Element dbDialectElem = hibernateDom.getDBDialect();
        if (!updateDbElement("hibernateDialect", dbDialectElem)) {
            nothingToDo = false;
        }
        Element dbDriverElem = hibernateDom.getDBDriverClass();
        if (!updateDbElement("jdbcConnectionDriver", dbDriverElem)) {
            nothingToDo = false;
            driverHasChanged = true;
        }
        Element dbUrl = hibernateDom.getDBUrl();
        if (!updateUrl(dbUrl, driverHasChanged)) {
            nothingToDo = false;
        }

        if (nothingToDo) {
            log("... nothing to do");
        } else {
            writeXML(hibernateCfg, hibernateDom.getDom());
        }
        if (hibernateTmpCfg.exists()) {
            hibernateTmpCfg.delete();
        }
    }

    /**
     * Returns true when the element is left as is, meaning the variable is null or equals the
     * current text. Otherwise the text is replaced and logged, with the password shown as ***.
     */
    private boolean updateDbElement(String key, Element dbElem) {
        boolean nothingToDo = true;
        String oldValue = dbElem.getTextContent();
        if (idata.getVariable(key) != null && !idata.getVariable(key).equals(oldValue)) {
            dbElem.setTextContent(idata.getVariable(key));
            nothingToDo = false;
            if ("databasePassword".equals(key)) {
                log("... %1$s updated %2$s -> %3$s", key, oldValue, "***");
            } else {
                log("... %1$s updated %2$s -> %3$s", key, oldValue, dbElem.getTextContent());
            }
        }
        return nothingToDo;
    }

    /**
     * Returns true when the URL is unchanged. A forced update or a null text takes
     * jdbcConnectionUrl wholesale. Otherwise host, port and schema are patched inside the existing
     * URL, trying an SQL Server pattern first, then a general one, then the h2 and whole-value
     * fallbacks.
     */
    private boolean updateUrl(Element dbUrl, boolean forceUpdate) {
        boolean nothingToDo = true;
        if ((forceUpdate || dbUrl.getTextContent() == null) && idata.getVariable("jdbcConnectionUrl") != null) {
            dbUrl.setTextContent(idata.getVariable("jdbcConnectionUrl"));
            log("... jdbcConnectionUrl updated -> %1$s", dbUrl.getTextContent());
            nothingToDo = false;
        } else {
            if (dbUrl.getTextContent() != null) {
                String oldValue = dbUrl.getTextContent();
                boolean matcherFound = false;
                Matcher mssql = Pattern.compile("(.*://)([^:]+)(:\\d+)?(.*;databaseName=)([^\\p{Blank};]+)(.*)", Pattern.CASE_INSENSITIVE).matcher(dbUrl
                        .getTextContent());
                if (mssql.find() && !matcherFound) {
                    matcherFound = true;
                    if (idata.getVariable("databaseHost") != null && !idata.getVariable("databaseHost").equals(nullAsEmpty(mssql.group(2)))
                            || (idata.getVariable("databasePort") != null && !idata.getVariable("databasePort").equals(getPort(mssql.group(3))))
                            || (idata.getVariable("databaseSchema") != null && !idata.getVariable("databaseSchema").equals(nullAsEmpty(mssql.group(5))))) {
                        dbUrl.setTextContent(mssql.group(1) + Objects.toString(idata.getVariable("databaseHost"), mssql.group(2)) + setPort(Objects.toString(idata
                                .getVariable("databasePort"), getPort(mssql.group(3)))) + mssql.group(4) + Objects.toString(idata.getVariable(
                                        "databaseSchema"), mssql.group(5)) + mssql.group(6));
                        log("... jdbcConnectionUrl updated %1$s -> %2$s", oldValue, dbUrl.getTextContent());
                        nothingToDo = false;
                    }

                }
                Matcher notMssql = Pattern.compile("(.*:)(//|@//|//@|@|Tds:)([^:/]+)((?::\\d+)?)(/|:)([^\\p{Blank}:;\\?/]+)(.*)", Pattern.CASE_INSENSITIVE)
                        .matcher(dbUrl.getTextContent());
                // This step is skipped once the SQL Server pattern has matched, so such a URL is
                // not patched a second time by this looser pattern.
                if (notMssql.find() && !matcherFound) {
                    matcherFound = true;
                    if (idata.getVariable("databaseHost") != null && !idata.getVariable("databaseHost").equals(nullAsEmpty(notMssql.group(3)))
                            || (idata.getVariable("databasePort") != null && !idata.getVariable("databasePort").equals(getPort(notMssql.group(4))))
                            || (idata.getVariable("databaseSchema") != null && !idata.getVariable("databaseSchema").equals(nullAsEmpty(notMssql.group(6))))) {
                        dbUrl.setTextContent(notMssql.group(1) + notMssql.group(2) + Objects.toString(idata.getVariable("databaseHost"), notMssql.group(3))
                                + setPort(Objects.toString(idata.getVariable("databasePort"), getPort(notMssql.group(4)))) + notMssql.group(5)
                                + Objects.toString(idata.getVariable("databaseSchema"), notMssql.group(6)) + notMssql.group(7));
                        log("... jdbcConnectionUrl updated %1$s -> %2$s", oldValue, dbUrl.getTextContent());
                        nothingToDo = false;
                    }

                }
                // h2 URLs fit neither pattern and are replaced by jdbcConnectionUrl when that is set
                // and differs.
                if ("h2".equals(idata.getVariable("databaseConfigurationMethod")) && !matcherFound) {
                    idata.getVariable("jdbcConnectionUrl");
                    if (idata.getVariable("jdbcConnectionUrl") != null && !oldValue.equals(idata.getVariable("jdbcConnectionUrl"))) {
                        dbUrl.setTextContent(idata.getVariable("jdbcConnectionUrl"));
                        log("... jdbcConnectionUrl updated %1$s -> %2$s", oldValue, dbUrl.getTextContent());
                        nothingToDo = false;
                    }
                }
                // A URL that neither pattern matched is compared as a whole with jdbcConnectionUrl
                // and replaced if it differs.
                if (!matcherFound && !updateDbElement("jdbcConnectionUrl", dbUrl)) {
                    nothingToDo = false;
                }
            }
        }
        return nothingToDo;
    }

    private String nullAsEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * Strips the colon so a port group like :1433 compares equal to a databasePort of 1433. A
     * missing group becomes empty.
     */
    private String getPort(String str) {
        if (str == null) {
            return "";
        }
        return str.replace(":", "");
    }

    /**
     * Puts the colon back for the rebuilt URL and omits it when no port is known: 1433 gives
     * :1433, and empty gives nothing.
     */
    private String setPort(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        return ":" + str;
    }

}
