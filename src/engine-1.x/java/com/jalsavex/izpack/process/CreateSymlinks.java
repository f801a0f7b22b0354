/*
 * Creates symlinks from argument pairs (link, target); names not starting with "/" are resolved
 * inside the installation's lib folder. Each link is made with ln -f -s, and a failure is logged
 * and stored in installError without stopping the others. On Linux the installed perl version is
 * then queried, and libsosperlscript.so is linked to the highest libsosperlscript.X.Y.Z.so whose
 * version does not exceed it. In update mode an unknown perl version ends the run before that
 * step.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.OsVersion;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

public class CreateSymlinks extends ProcessHelper {

	@Override
	@SuppressWarnings("rawtypes")
	public void run(AbstractUIProcessHandler handler, String[] args) throws Exception {
        idata = AutomatedInstallData.getInstance();
		this.handler = handler;

		File symlink = null;
		File target = null;
		File libPath = new File(idata.getInstallPath(),"lib");
		//libsosperlscript.so -> libsosperlscript.0.0.0.so
		HashMap<File, File> paths = new HashMap();
		int argsLength = args.length;
		// A trailing unpaired argument is ignored; a repeated link path keeps its last target, and
		// the map gives no fixed processing order.
		for (int i = 0; i < argsLength; i+=2) {
	        if(i+1 < argsLength){
	        	if(args[i].startsWith("/"))
	        		symlink = new File(args[i + 0]);
	        	else
	        		symlink = new File(libPath,args[i + 0]);
                if(args[i+1].startsWith("/"))
                	target = new File(args[i + 1]);
                else
                	target = new File(libPath,args[i + 1]);
	        	paths.put(symlink,target);
	        }
		}
		boolean updateMode = false;
		if(idata.getVariable("installMode") != null)	
			updateMode = idata.getVariable("installMode").equals("update"); 
		
		if(paths.size() > 0){
		    log("");
		    log(60, "+" + repeat('-', 120));
			log("|   Create some symlinks");
		    log(60, "+" + repeat('-', 120));
			for (Object key : paths.keySet()) {
				try{
					symlink = (File)key;
					target = paths.get(key);
					createSymlink(symlink, target);
		            log("... done");
				}
				catch ( Exception ex) {
		            idata.setVariable("installError", "RuntimeException: " + ex.getMessage());
					log("... error occurred:");
		            log("... please create the symlink manually.");
		            log(ex);
				}
			}
	
			// check the perl script interface
	        if (OsVersion.IS_LINUX ){ 
				String perlVersion = "0.0.0";
				try {
					// perl prints its own version in dotted form such as "5.30.0"; any failure
					// leaves "0.0.0".
					ProcessResult pr = exec(new String[]{"perl","-e","{printf \"%vd\",$^V}"});
					if(pr.exitValue == 0)
						perlVersion = pr.stdout.trim();
				} catch (RuntimeException re) {
					log(re);
				} catch (Exception ex) {
				}

				if(perlVersion.equals("0.0.0")){
		            log("... the version of a perl installation couldn't find out.");		
				}
				
				if(updateMode && perlVersion.equals("0.0.0"))
					return;
				
				// The version becomes a fixed-width string that can be compared as text: "5.30.0"
				// becomes "1005"+"1030"+"1000" = "100510301000".
				perlVersion = getComparableVersion(perlVersion);
	
				// libsosperlscript.0.0.0.so
				Vector<File> libsosperlscripts = SOSFile.getFilelist(libPath.getAbsolutePath(), "^libsosperlscript(\\.\\d+){3}\\.so$", Pattern.CASE_INSENSITIVE);
				if(libsosperlscripts.size() > 0){
	                // The list is sorted ascending, and the loop keeps the last library not newer
	                // than perl. With 5.8.0, 5.10.0 and 5.30.0 and perl 5.16.3 it picks 5.10.0; if
	                // every library is newer, the lowest is kept.
	                Collections.sort(libsosperlscripts, VersionComparator);
	                File curScript = (File)libsosperlscripts.firstElement();
	                for (Iterator iterator = libsosperlscripts.iterator(); iterator.hasNext();) {
	                	File libsosperlscript = (File) iterator.next();
						int compare = getComparableVersion(libsosperlscript).compareTo(perlVersion);
	                    if(compare > 0) break;
	                    curScript = libsosperlscript;
					}
					try{
						createSymlink(new File(libPath,"libsosperlscript.so"), curScript);
			            log("... done");
					}
					catch ( Exception ex) {
			            log("... error occurred:");
			            log("... please create the symlink manually.");
			            log(ex);
					}
				}
	        }
		}
	}
	
	/**
	 * Throws when the target is missing or ln fails, and treats any stderr output as failure.
	 * Nothing is run when both paths already resolve to the same file. A link in the target's
	 * folder gets a relative target name, otherwise the absolute path; the method returns true
	 * whenever it does not throw.
	 */
	private boolean createSymlink(File symlink,File target) throws IOException, InterruptedException, RuntimeException  { 
		boolean result = true;
		log("... trying to create symlink %n%1$s -> %2$s", symlink.getAbsolutePath(),target.getAbsolutePath());
		
		if(!target.exists()){
			throw new IOException(String.format("The symlink target %1$s doesn't exist.",target.getAbsolutePath()));
		}
		
		if(!symlink.getCanonicalPath().equals( target.getCanonicalPath() )){
			//ln -f -s src_file dst_file
			String targetPath = target.getName();
			if(!symlink.getParent().equals(target.getParent()))
				targetPath = target.getAbsolutePath();
			ProcessResult pr = exec(new String[]{"ln","-f","-s",targetPath,symlink.getAbsolutePath()});
			if(pr.exitValue != 0 || pr.stderr.length() > 0){
				throw new IOException(pr.stderr);
			}
		}
		return result;
	}
	
	private String getComparableVersion(File f){
		// Names without a three-part version sort like version 0.0.0.
		if(f.getName().matches(".*\\.\\d+\\.\\d+\\.\\d+\\.so")){
			return getComparableVersion(f.getName().replaceFirst(".*\\.(\\d+\\.\\d+\\.\\d+)\\.so$", "$1"));
		}
		return "100010001000";
	}
	
	private String getComparableVersion(String version){
		int v1 = 0;
		int v2 = 0;
		int v3 = 0;
		
		if(version.matches("\\d+\\.\\d+\\.\\d+")){
			String[] versions = version.split("\\.");
			v1 = Integer.parseInt(versions[0]);
			v2 = Integer.parseInt(versions[1]);
			v3 = Integer.parseInt(versions[2]);
		}
		// Each part is offset by 1000 so all three are four digits wide and text order matches
		// numeric order for parts below 9000.
		return"" + (1000+v1) + (1000+v2) + (1000+v3);
	}
	
	Comparator<File> VersionComparator = new Comparator<File>() {
	    @Override
	    public int compare(File f1, File f2) {
	        String v1 = getComparableVersion(f1);
	        String v2 = getComparableVersion(f2);
            return  v1.compareTo(v2);
        }
    };
	
}
