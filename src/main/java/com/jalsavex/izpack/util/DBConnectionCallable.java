/*
 * Tests that a JDBC connection can be opened, as a Callable so the caller can bound it with a
 * timeout. The constructor adjusts the URL, and call() loads the driver from a jar through a new
 * URLClassLoader in getDriver, then connects in getSimpleConnection. The loader is shared state:
 * getDriver sets it and getSimpleConnection closes it, so getDriver must run first. Success means
 * only that call() returns without an exception, because the connection is closed at once.
 */
package com.jalsavex.izpack.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.Callable;

public class DBConnectionCallable implements Callable<Void> {

	private final String classname;
	private final String url;
	private final String user;
	private final String pwd;
	private final String jdbc;
	private URLClassLoader ucl = null;
	
    public DBConnectionCallable(String classname, String url, String user, String pwd, String jdbc) {
    	this.classname = classname;
    	this.url = getUrl(classname, url);
    	this.user = user;
    	this.pwd = pwd;
    	this.jdbc = jdbc;
    }

    @Override
    public Void call() throws Exception {
    	// The argument is evaluated first, so ucl is already set when the finally block of
    	// getSimpleConnection closes it.
    	getSimpleConnection(getDriver());
    	return null;
    }
    
    private String getUrl(String classname, String url) {
    	String amp = "?";
    	if(url.contains("?")) {
    		amp = "&";
    	}
    	if(classname.contains("maria") && url.contains(":mysql:")) {
    		url = url + amp + "permitMysqlScheme";
    	}
    	return url;
    }
    
    // the driver comes from a separate class loader, so it is registered via a shim
    private Connection getSimpleConnection(Driver driver) throws SQLException {
        Connection conn = null;
        DriverShim driverShim = null;
        try {
        	driverShim = new DriverShim(driver);
        	DriverManager.registerDriver(driverShim);
        	
            // An SQLException here leaves call(), and the Future reports it as an
            // ExecutionException.
            conn = DriverManager.getConnection(url, user, pwd);
            return conn;
        } finally {
        	// Each cleanup step has its own try, so a failure in one still lets the others run.
        	try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
        	
        	try {
        		if(driverShim != null) {
        			   DriverManager.deregisterDriver(driverShim);
        		}
			} catch (Exception e) {
			}
        	
        	try {
				if(ucl != null) {
					ucl.close();
				}
			} catch (Exception e) {
			}
        }
    }
    
    private Driver getDriver() throws Exception {
		URL uri = null;
		// An explicit jar path wins; otherwise Install.getDriverFile supplies the location for the
		// class name.
		if(jdbc != null && !jdbc.isEmpty()) {
			uri = Paths.get(jdbc).toUri().toURL();
		} else {
			uri = Install.getDriverFile(classname);
		}
		ucl = new URLClassLoader(new URL[] { uri });
		// The class needs a public no-argument constructor and must implement Driver, or this call
		// throws.
		return (Driver)ucl.loadClass(classname).getDeclaredConstructor().newInstance();
    }
}
