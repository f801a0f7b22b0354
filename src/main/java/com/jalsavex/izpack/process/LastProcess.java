/*
 * Runs as the last step: if Install reported an error, it updates the install result and returns
 * false, and it clears Install.isSuccessful when install-result.log in LOGDIR_PATH has a line
 * "return_code = 1".
 */
package com.jalsavex.izpack.process;

import com.jalsavex.izpack.util.Install;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LastProcess extends ProcessHelper {

    @Override
    public boolean run(String[] args) throws Exception {
    	String installError  = Install.getInstallError();
    	if ((installError != null && installError.length() > 0) ) {
    		updateInstallResult();
    		ok = false;
    	}
    	try {
	    	Path installResultFile = Paths.get(idata.getVariable("LOGDIR_PATH"),"install-result.log");
	    	if(Files.exists(installResultFile)) {
		    	if(Files.readAllLines(installResultFile).stream().filter(str-> "return_code = 1".equals(str.trim())).mapToInt(e -> 1).sum() > 0) {
		    		Install.isSuccessful = false;
		    	}
	    	}
    	}
    	catch (Exception e) {}
    	return ok;
    }
}
