/*
 * Updates the database settings in hibernate.cfg.xml under APPDATA_PATH/resources/joc from
 * installer variables. The two-file process loads the existing file into XmlInfo and updates the
 * user, password, dialect, driver and connection URL elements in turn. It writes the document back
 * only if one of them changed, and then deletes the temporary file. Each helper returns true for
 * "unchanged", and any false result clears nothingToDo. A changed driver makes the URL be replaced
 * whole; otherwise host, port and database name are spliced into the existing URL.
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

    /**
     * All work is done in the two-file overload below.
     */
    @Override
    protected void process(File configTmpFile) throws Exception {
        // Nothing to do
    }

    @Override
    protected void process(File hibernateCfg, File hibernateTmpCfg) throws Exception {
        
        XmlInfo hibernateDom = new XmlInfo(hibernateCfg);
        boolean nothingToDo = addHikari(hibernateDom); // nothingToDo = false if hikari added 
        
        boolean driverHasChanged = false;

        // updateDbElement reads the element's text, so the user, password, driver and URL elements
        // must exist.
        Element dbUserElem = hibernateDom.getDBUser();
        if (!updateDbElement("databaseUser", dbUserElem)) {
            nothingToDo = false;
        }

        Element dbPasswordElem = hibernateDom.getDBPassword();
        if (!updateDbElement("databasePassword", dbPasswordElem)) {
            nothingToDo = false;
        }
        
        Element dbDialectElem = hibernateDom.getDBDialect();
        // The dialect element is optional; removing it when no dialect variable is set counts as a
        // change.
        if (dbDialectElem != null) {
            String hibernateDialect = idata.getVariable("hibernateDialect");
            if (hibernateDialect != null && !hibernateDialect.isEmpty()) {
                if (!updateDbElement("hibernateDialect", dbDialectElem)) {
                    nothingToDo = false;
                }
            } else {
                dbDialectElem.getParentNode().removeChild(dbDialectElem);
                nothingToDo = false;
            }
        }
        
        Element dbDriverElem = hibernateDom.getDBDriverClass();
        if (!updateDbElement("jdbcConnectionDriver", dbDriverElem)) {
            nothingToDo = false;
            // The flag is set only when the driver text actually changed, not when the variable is
            // absent or equal.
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

        // The temporary file is deleted whether or not the configuration was rewritten.
        if (hibernateTmpCfg.exists()) {
            hibernateTmpCfg.delete();
        }
    }

    /**
     * Returns true when the variable is unset or already equal to the element text. Otherwise it
     * replaces the text and logs the change, masking both values for the password.
     */
    private boolean updateDbElement(String key, Element dbElem) {
        boolean nothingToDo = true;

        String oldValue = dbElem.getTextContent();
        if (idata.getVariable(key) != null && !idata.getVariable(key).equals(oldValue)) {
            dbElem.setTextContent(idata.getVariable(key));
            nothingToDo = false;
            
            if ("databasePassword".equals(key)) {
                log("... %1$s updated %2$s -> %3$s", key, "***", "***");
            } else {
                log("... %1$s updated %2$s -> %3$s", key, oldValue, dbElem.getTextContent());
            }
        }

        return nothingToDo;
    }
    
    /**
     * Returns true when the URL was left unchanged. The patterns are tried in order, and
     * matcherFound stops the later branches once one has matched.
     */
    private boolean updateUrl(Element dbUrl, boolean forceUpdate) {
        boolean nothingToDo = true;
        
        if ((forceUpdate || dbUrl.getTextContent() == null) && idata.getVariable("jdbcConnectionUrl") != null) {
            dbUrl.setTextContent(idata.getVariable("jdbcConnectionUrl"));
            log("... jdbcConnectionUrl updated -> %1$s", dbUrl.getTextContent());
            nothingToDo = false;
        } else if (dbUrl.getTextContent() != null) {
            String oldValue = dbUrl.getTextContent();
            boolean matcherFound = false;
            
            // SQL Server style, e.g. jdbc:sqlserver://localhost:1433;databaseName=JOC
            Matcher mssql = Pattern.compile("(.*://)([^:]+)(:\\d+)?(.*;databaseName=)([^\\p{Blank};]+)(.*)", Pattern.CASE_INSENSITIVE).matcher(dbUrl.getTextContent());
            if (mssql.find() && !matcherFound) {
                matcherFound = true;
                // Rebuilds only when some variable is set and differs; unset variables keep the
                // captured part through the Objects.toString default.
                if ((idata.getVariable("databaseHost") != null && !idata.getVariable("databaseHost").equals(nullAsEmpty(mssql.group(2)))) || 
                    (idata.getVariable("databasePort") != null && !idata.getVariable("databasePort").equals(getPort(mssql.group(3)))) || 
                    (idata.getVariable("databaseSchema") != null && !idata.getVariable("databaseSchema").equals(nullAsEmpty(mssql.group(5))))) {

                    dbUrl.setTextContent(
                            mssql.group(1) +
                            Objects.toString(idata.getVariable("databaseHost"), mssql.group(2)) +
                            setPort(Objects.toString(idata.getVariable("databasePort"), getPort(mssql.group(3)))) + 
                            mssql.group(4) + 
                            Objects.toString(idata.getVariable("databaseSchema"), mssql.group(5)) +
                            mssql.group(6));
                    log("... jdbcConnectionUrl updated %1$s -> %2$s", oldValue, dbUrl.getTextContent());
                    nothingToDo = false;
                }
            }
            
            // host, optional port and database separated by / or :, e.g. jdbc:mysql://localhost:3306/JOC

            Matcher notMssql = Pattern.compile("(.*:)(//|@//|//@|@|Tds:)([^:/]+)((?::\\d+)?)(/|:)([^\\p{Blank}:;\\?/]+)(.*)", Pattern.CASE_INSENSITIVE).matcher(dbUrl.getTextContent());
            if (notMssql.find() && !matcherFound) {
                matcherFound = true;
                if ((idata.getVariable("databaseHost") != null && !idata.getVariable("databaseHost").equals(nullAsEmpty(notMssql.group(3)))) || 
                    (idata.getVariable("databasePort") != null && !idata.getVariable("databasePort").equals(getPort(notMssql.group(4)))) || 
                    (idata.getVariable("databaseSchema") != null && !idata.getVariable("databaseSchema").equals(nullAsEmpty(notMssql.group(6))))) {

                    dbUrl.setTextContent(
                            notMssql.group(1) +
                            notMssql.group(2) +
                            Objects.toString(idata.getVariable("databaseHost"), notMssql.group(3)) +
                            setPort(Objects.toString(idata.getVariable("databasePort"), getPort(notMssql.group(4)))) + 
                            notMssql.group(5) +
                            Objects.toString(idata.getVariable("databaseSchema"), notMssql.group(6)) +
                            notMssql.group(7));
                    log("... jdbcConnectionUrl updated %1$s -> %2$s", oldValue, dbUrl.getTextContent());
                    nothingToDo = false;
                }
            }
            
            // An h2 URL matches neither pattern, so it is replaced whole when jdbcConnectionUrl
            // differs.
            if ("h2".equals(idata.getVariable("databaseConfigurationMethod")) && !matcherFound) {
                if (idata.getVariable("jdbcConnectionUrl") != null && !oldValue.equals(idata.getVariable("jdbcConnectionUrl"))) {
                    dbUrl.setTextContent(idata.getVariable("jdbcConnectionUrl"));
                    log("... jdbcConnectionUrl updated %1$s -> %2$s", oldValue, dbUrl.getTextContent());
                    nothingToDo = false;
                }
            } 
            
            // For unmatched URLs the element is set to jdbcConnectionUrl; after the h2 branch it
            // already equals that value, so this adds no second change.
            if (!matcherFound && !updateDbElement("jdbcConnectionUrl", dbUrl)) {
                nothingToDo = false;
            }
        }

        return nothingToDo;
    }
    
    private String nullAsEmpty(String str) {
        return (str == null) ? "" : str;
    }
    
    /**
     * Turns ":1433" into "1433" so it compares with the databasePort variable; a missing group
     * gives "".
     */
    private String getPort(String str) {
        if (str == null) {
            return "";
        }
        return str.replace(":", "");
    }
    
    /**
     * Inverse of getPort: an empty port adds nothing, so no bare colon is left in the URL.
     */
    private String setPort(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        return ":" + str;
    }

}
