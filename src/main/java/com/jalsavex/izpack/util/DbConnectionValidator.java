/*
 * Validates the database panel of an IzPack installer: it resolves the connector jar, works out
 * the driver class and JDBC URL, and can test a real connection. validateData drives everything.
 * In hibernate-file mode it inspects the file through XmlInfo, and in automated installs
 * readHibernateFile copies its values into installer variables. Otherwise getClassname and getUrl
 * build the values and write them back. The live test runs DBConnectionCallable on one worker
 * thread for at most 60 seconds, and a failed connection yields WARNING, not ERROR. errorMessageId
 * is set on each failure path and served by both message getters.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.izforge.izpack.util.OsVersion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DbConnectionValidator implements DataValidator {

	/**
	 * Suffix put into the hint's script name, so the printed command matches the platform.
	 */
	private final String fileExt = OsVersion.IS_WINDOWS ? "cmd" : "sh";
	private final String errmsg = "\nA database connection error occurs:\n %1$s";
	private final String hint = "\nThe setup will omit all database transactions and the Controller will not be started, "
			+ "\nbut the database connection data will be configured. "
			+ "\nYou can create the database later and after this call the script "
			+ "\n./install/joc_install_tables.%1$s to create the tables etc.."
			+ "\n";
	
	private boolean skipTestConnection = false;
	/**
	 * Overwritten by each failure path and never reset on success, so it always names the latest
	 * failure.
	 */
	private String errorMessageId = "dbconnection.validation.error";

	/**
	 * Avoids a dangling colon: an empty port gives "", and "5432" gives ":5432".
	 */
	protected String getPortWithColon(String port) {
		String portWithColon = "";
		if (!port.isEmpty()) {
			portWithColon = ":" + port;
		}
		return portWithColon;
	}

	protected String getSchemaWithSlash(String schema) {
		String schemaWithSlash = "";
		if (!schema.isEmpty()) {
			schemaWithSlash = "/" + schema;
		}
		return schemaWithSlash;
	}

	/**
	 * Maps the panel's dbms codes to Hibernate dialect class names; an unknown code gives null.
	 */
	public String getHibernateDialect(String dbms) {
		switch (dbms) {
		case "mysql":
			return "org.hibernate.dialect.MySQLDialect";
		case "oracle":
			return "org.hibernate.dialect.OracleDialect";
		case "pgsql":
			return "org.hibernate.dialect.PostgreSQLDialect";
		case "mssql":
			return "org.hibernate.dialect.SQLServerDialect";
		case "h2":
			return "org.hibernate.dialect.H2Dialect";
		}
		return null;
	}
	
	/**
	 * Does something only when the method is "h2". It overwrites every connection variable with
	 * embedded-database values, and "byJoc" later makes validateData skip the live test.
	 */
	public void setH2(InstallData idata) {
		String method = idata.getVariable("databaseConfigurationMethod");
		if("h2".equals(method)) {
			idata.setVariable("databaseDbms", "h2");
			idata.setVariable("databaseCreateTables", "byJoc");
			idata.setVariable("databaseHost", "");
			idata.setVariable("databasePort", "");
			idata.setVariable("databaseUser", "joc");
			idata.setVariable("databasePassword", "");
			idata.setVariable("databaseSchema", "./resources/joc/h2/joc");
			idata.setVariable("jdbcConnectionUrl", "jdbc:h2:./resources/joc/h2/joc");
			idata.setVariable("jdbcConnectionDriver", "org.h2.Driver");
		}
	}

	
	private String getUrl(String dbms, String host, String port, String schema, String url) {
		String portWithColon = getPortWithColon(port);
		String schemaWithSlash = getSchemaWithSlash(schema);
		String str = null;
		switch (dbms) {
		case "mysql":
			str = "jdbc:mysql://" + host + portWithColon + schemaWithSlash;
			String amp = "?";
	    	if(str.contains("?")) {
	    		amp = "&amp;";
	    	}
			str = str + amp + "serverTimezone=UTC";
			return str;
		case "oracle":
			 if(host.contains("(")) {
		            return "jdbc:oracle:thin:@" + host;
		     }
	         return "jdbc:oracle:thin:@//" + host + portWithColon + schemaWithSlash;
		case "pgsql":
			return "jdbc:postgresql://" + host + portWithColon + schemaWithSlash;
		case "mssql":
			return "jdbc:sqlserver://" + host + portWithColon + ";sendStringParametersAsUnicode=true;selectMethod=cursor;databaseName=" + schema;
		case "h2":
			return "jdbc:h2:" + schema;
		}
		return null;
	}

	/**
	 * For mysql, the MariaDB class is used when withInternalClass is true. Otherwise the jar is
	 * probed for the newer Connector/J class, with the legacy name as the fallback. pgsql, mssql
	 * and h2 always get fixed names.
	 */
	private String getClassname(String dbms, boolean withInternalClass, String jdbcFile) {
		switch (dbms) {
		case "mysql":
			if (withInternalClass) {
				return "org.mariadb.jdbc.Driver";
			}
			if (checkJDBC("com.mysql.cj.jdbc.Driver", jdbcFile)) {
				return "com.mysql.cj.jdbc.Driver";
			}
			return "com.mysql.jdbc.Driver";
		case "oracle":
			if (withInternalClass) {
				return "oracle.jdbc.OracleDriver";
			}
			if (checkJDBC("oracle.jdbc.OracleDriver", jdbcFile)) {
				return "oracle.jdbc.OracleDriver";
			}
			return "oracle.jdbc.OracleDriver";
		case "pgsql":
			return "org.postgresql.Driver";
		case "mssql":
			return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		case "h2":
			return "org.h2.Driver";
		}
		return null;
	}

	/**
	 * Turns the class name into a jar entry path, for example "com/mysql/cj/jdbc/Driver.class".
	 * Any failure, such as a null or unreadable path, gives false.
	 */
	private boolean checkJDBC(String className, String jdbcFile) {
		JarFile jar = null;
		try {
			jar = new JarFile(jdbcFile);
			return jar.getJarEntry(className.replace('.', '/') + ".class") != null;
		} catch (Exception e) {
		} finally {
			if (jar != null) {
				try {
					jar.close();
				} catch (Exception e1) {
				}
			}
		}
		return false;
	}

	/**
	 * Is true for the internal connector and for every dbms except mysql. For an external mysql
	 * jar it is true only if the jar holds the MariaDB driver, so a MariaDB jar gets the MariaDB
	 * class.
	 */
	private boolean checkJDBC(String dbms, boolean withInternalConnector, String jdbcFile) {
		if (!withInternalConnector) {
			if ("mysql".equals(dbms)) {
				return checkJDBC("org.mariadb.jdbc.Driver", jdbcFile);
			}
		}
		return true;
	}

	public Status readHibernateFile(InstallData idata, String hibernateFile)
			throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		XmlInfo hibernateDom = new XmlInfo(hibernateFile);
		return readHibernateFile(idata, hibernateDom);
	}

	public Status readHibernateFile(InstallData idata, File hibernateFile)
			throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		XmlInfo hibernateDom = new XmlInfo(hibernateFile);
		return readHibernateFile(idata, hibernateDom);
	}

	/**
	 * A credential-store entry returns OK without touching any variable. Otherwise the driver
	 * class and URL are required, the dialect is optional (stored as ""), the dbms must come back
	 * non-empty from XmlInfo, and the H2 driver is rejected. Only then are the variables written.
	 */
	public Status readHibernateFile(InstallData idata, XmlInfo hibernateDom)
			throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		Element credentialStoreElem = hibernateDom.getCredentialStoreLocation();
		if (credentialStoreElem != null) {
			return Status.OK;
		}

		Element classNameElem = hibernateDom.getDBDriverClass();
		if (classNameElem == null) {
			errorMessageId = "hibernate.property.missing";
			return Status.ERROR;
		}

		Element dialectElem = hibernateDom.getDBDialect();
		Element urlElem = hibernateDom.getDBUrl();
		if (urlElem == null) {
			errorMessageId = "hibernate.property.missing";
			return Status.ERROR;
		}
		idata.setVariable("hibernateDialect", dialectElem == null ? "" : dialectElem.getTextContent());

		String dbms = hibernateDom.getDbmsFromHibernateConf();
		if (dbms.isEmpty()) {
			errorMessageId = "hibernate.unsupported.dialect";
			return Status.ERROR;
		}
		String classname = classNameElem.getTextContent();
		if (classname.equals("org.h2.Driver")) {
			errorMessageId = "hibernate.unsupported.h2";
			return Status.ERROR;
		}
		String url = urlElem.getTextContent();
		String user = "";
		String pwd = "";
		Element userElem = hibernateDom.getDBUser();
		if (userElem != null) {
			user = userElem.getTextContent();
		}
		Element pwdElem = hibernateDom.getDBPassword();
		if (pwdElem != null) {
			pwd = pwdElem.getTextContent();
		}

		idata.setVariable("databaseDbms", dbms);
		// These driver names set internalConnector to "no"; for any other class name the variable
		// stays unchanged.
		if (classname.contains("microsoft") || classname.contains("mysql") || classname.contains("h2")) {
			idata.setVariable("internalConnector", "no");
		}
		idata.setVariable("databaseUser", user);
		idata.setVariable("databasePassword", pwd);
		idata.setVariable("jdbcConnectionUrl", url);
		idata.setVariable("jdbcConnectionDriver", classname);
		return Status.OK;
	}

	public boolean hibernateFileHasCredentialStoreEntry(XmlInfo hibernateDom) {
		try {
			Element credentialStoreElem = hibernateDom.getCredentialStoreLocation();
			return credentialStoreElem != null;
		} catch (XPathExpressionException e) {
		}
		return false;
	}

	/**
	 * Checks the password, user and URL in that order; an XPath failure counts as no encrypted
	 * entry.
	 */
	public boolean hibernateFileHasEncryptedEntries(XmlInfo hibernateDom) {
		try {
			if (hibernateFileHasEncryptedEntry(hibernateDom.getDBPassword())) {
				return true;
			}
			if (hibernateFileHasEncryptedEntry(hibernateDom.getDBUser())) {
				return true;
			}
			if (hibernateFileHasEncryptedEntry(hibernateDom.getDBUrl())) {
				return true;
			}
		} catch (XPathExpressionException e) {
		}
		return false;
	}

	private boolean hibernateFileHasEncryptedEntry(Element elem) {
		if (elem != null) {
			if (hibernateFileHasEncryptedEntry(elem.getTextContent())) {
				return true;
			}
		}
		return false;
	}

	public boolean hibernateFileHasEncryptedEntry(String elemValue) {
		if (elemValue != null) {
			if (elemValue.startsWith("enc://")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The flag stays on this instance, so later calls to the one-argument overload also skip the
	 * test once it has been set.
	 */
	public DataValidator.Status validateData(InstallData idata, boolean skipTestConnection) {
		this.skipTestConnection = skipTestConnection;
		return validateData(idata);
	}
	

	@Override
	public Status validateData(InstallData idata) {

		String method = idata.getVariable("databaseConfigurationMethod");
		String dbcreate = idata.getVariable("databaseCreateTables");
		String dbms = idata.getVariable("databaseDbms");
		String internalConnector = idata.getVariable("internalConnector");
		
		// mssql and h2 always need a user-supplied connector jar, whatever the panel says.
		if("mssql".equals(dbms) || "h2".equals(dbms)) {
			idata.setVariable("internalConnector", "no");
			internalConnector = "no";
		}
		
		boolean withInternalConnector = "yes".equals(internalConnector);
        // The live test runs only when dbcreate is set and is neither "byJoc" nor "off", unless
        // skipTestConnection forces a skip.
        boolean skipCheck = dbcreate == null || dbcreate.equals("byJoc") || dbcreate.equals("off");
        if(this.skipTestConnection) {
        	skipCheck = true;
        }

		ClearWorkingDir.exec("connector", idata);
		String jdbc = idata.getVariable("connector");
		// A null jar makes DBConnectionCallable ask Install.getDriverFile for the driver location.
		if (withInternalConnector) {
			jdbc = null;
		} else {
			if(jdbc == null || jdbc.isEmpty()) {
				errorMessageId = "UserInputPanel.file.notfile.message";
				return Status.ERROR;
			}
			try {
				if (Files.notExists(Paths.get(jdbc))) {
					errorMessageId = "UserInputPanel.file.notfile.message";
					return Status.ERROR;
				}
			} catch (Exception e) {
				errorMessageId = "UserInputPanel.file.notfile.message";
				return Status.ERROR;
			}
			idata.setVariable("connectorDefault", jdbc);
		}

		// A credential store or encrypted entries return OK before any URL is built or tested.
		// Only automated installs copy the file's values into variables here.
		if ("withHibernateFile".equals(method)) {
			try {
				XmlInfo hibernateDom = new XmlInfo(idata.getVariable("hibernateConfFile"));
				if (hibernateFileHasCredentialStoreEntry(hibernateDom)) {
					return Status.OK;
				}
				if (hibernateFileHasEncryptedEntries(hibernateDom)) {
					return Status.OK;
				}

				if (Install.isAutomatedInstallation) {
					DataValidator.Status status = readHibernateFile(idata, hibernateDom);
					if (status != Status.OK) {
						return status;
					}
				}
			} catch (Exception e) {
				idata.setVariable("readHibernateError", e.toString());
				errorMessageId = "hibernate.read.error";
				return Status.ERROR;
			}
		}

		String user = idata.getVariable("databaseUser");
		String pwd = idata.getVariable("databasePassword");
		String host = idata.getVariable("databaseHost");
		String port = idata.getVariable("databasePort").trim();
		String schema = idata.getVariable("databaseSchema").trim();

		String url = idata.getVariable("jdbcConnectionUrl");
		String classname = idata.getVariable("jdbcConnectionDriver");

		// In the other modes the class name and URL are always rebuilt from the panel fields. The
		// incoming jdbcConnectionUrl does not reach the result.
		if (!"withHibernateFile".equals(method)) {
			boolean withInternalClass = checkJDBC(dbms, withInternalConnector, jdbc);
			classname = getClassname(dbms, withInternalClass, jdbc);
			url = getUrl(dbms, host, port, schema, url);
			try {
				idata.setVariable("jdbcConnectionUrl", url);
				idata.setVariable("jdbcConnectionDriver", classname);
			} catch (Exception e1) {
				idata.setVariable("dbConnectionError", e1.toString());
				Install.setDbConnectionError(e1.toString());
				return Status.WARNING;
			}
		}

		if (hibernateFileHasEncryptedEntry(pwd) || hibernateFileHasEncryptedEntry(user) || hibernateFileHasEncryptedEntry(url)) {
			return Status.OK;
		}
		
		if(skipCheck) {
			return Status.OK;
		}
		
		// Running the connection on a separate thread lets get() give up after 60 seconds.
		// shutdown() does not interrupt the worker, so a hung connection attempt keeps running.
		ExecutorService executorService = Executors.newFixedThreadPool(1);
        try {
        	Future<Void> result = executorService.submit(new DBConnectionCallable(classname, url, user, pwd, jdbc));
        	result.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException e) {
            // Example: a failed login surfaces as the cause's simple class name plus its message,
            // such as "SQLException: ...". An exception without a cause is only printed, and the
            // method goes on to return OK.
            if (e.getCause() != null) {
            	idata.setVariable("dbConnectionError", e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());
            	Install.setDbConnectionError(e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());
            	System.out.println(String.format(errmsg, e.getCause().getMessage()));
            	System.out.println(String.format(hint, fileExt));
            	return Status.WARNING;
            } else {
            	System.out.println(e.getMessage());
            }
        } catch (TimeoutException e) {
        	idata.setVariable("dbConnectionError", "Timeout reached! No response after 60s");
        	Install.setDbConnectionError("Timeout reached! No response after 60s");
        	System.out.println(String.format(errmsg, e.getMessage()));
        	System.out.println(String.format(hint, fileExt));
        	return Status.WARNING;
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	try {
				executorService.shutdown();
			} catch (Exception e2) {
			}
        }
        // The error is cleared only here, on the path that reaches the end.
        idata.setVariable("dbConnectionError", "");
        Install.setDbConnectionError(null);
        return Status.OK;
	}

	@Override
	public String getErrorMessageId() {
		return errorMessageId;
	}

	@Override
	public String getWarningMessageId() {
		// Warnings reuse the same id, so a connection WARNING shows whatever id was last stored.
		return errorMessageId;
	}

	@Override
	public boolean getDefaultAnswer() {
		return true;
	}
	
}
