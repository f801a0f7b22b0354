/*
 * Copies documentation from the installation's doc folder into web/doc. Repeated -s arguments
 * restrict the copy to the named files or subfolders under doc, with '/' mapped to the platform
 * separator. -g sets the progress gap passed to copyDir, and -v turns on verbose output. A single
 * file is copied when its target is missing or older; folders go through copyDir. The checked and
 * updated totals are logged at the end, and errors are logged, not rethrown.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.util.ArrayList;

public class CopyDocs extends ProcessHelper {

	@Override
	public void run(AbstractUIProcessHandler handler, String[] args) throws Exception {
		idata = AutomatedInstallData.getInstance();
		this.handler = handler;

		ArrayList<String> srcNames = new ArrayList<String>();
		boolean verbose = false;
		int progressGap = 10;
		int argsLength = args.length;
		for (int i = 0; i < argsLength; i++) {
			// A flag that is the last argument has no value and is ignored.
			if( args[i].equals("-s") && i+1 < argsLength){
				srcNames.add(args[i + 1].replace('/', File.separatorChar));
			}
			if( args[i].equals("-g") && i+1 < argsLength){
				progressGap = Integer.parseInt(args[i + 1]);
			}
			if( args[i].equals("-v")){
				verbose = true;
			}
		}

		File rootDir = new File(idata.getInstallPath());
		File srcDir = new File(rootDir,"doc");
		File targetDir = new File(rootDir,"web" + File.separator +"doc");
		int[] cntFiles = new int[2]; // 0 = updated+new 1=checked
		
		// The step does nothing, not even logging, when web/doc is not writable or doc is not
		// readable.
		if(!targetDir.canWrite() || !srcDir.canRead())
			return;
		
		log("");
		log(60, "+" + repeat('-', 120));
		log("|   Copy documentations to ./web/doc");
		log(60, "+" + repeat('-', 120));
		
		try{ 
			if(srcNames.size() > 0){
				for (String srcName : srcNames) {
					File srcSubDir = new File(srcDir,srcName);
					File targetSubDir = new File(targetDir,srcName);
					
					if(!srcSubDir.canRead())
						continue;
					
					if(srcSubDir.isFile()){
						// If mkdirs returns false, for example because the parent already exists,
						// the else branch compares times; a missing target has lastModified 0, so
						// it is still copied.
						if(!targetSubDir.exists() && targetSubDir.getParentFile().mkdirs()){
			        		SOSFile.copyFile(srcSubDir, targetSubDir);
			        		cntFiles[0]++;
			        	}
			        	else{
			        		if(targetSubDir.lastModified() < srcSubDir.lastModified()){
			        			SOSFile.copyFile(srcSubDir, targetSubDir);
						        cntFiles[0]++;
			        		}
			        	}
						cntFiles[1]++;
					}
					else{
						// Counts from each subfolder are added to the running totals.
						int newCntFiles[] = copyDir(srcSubDir, targetSubDir, false, verbose, cntFiles[0] + 1,progressGap);
						cntFiles[0] += newCntFiles[0];
						cntFiles[1] += newCntFiles[1];
					}
				}
			}
			else{
				cntFiles = copyDir(srcDir, targetDir, false, verbose,progressGap);
			}
			
			if(!verbose && cntFiles[0] >= progressGap){
				log("");
			}
			log("... %1$d files checked %n... %2$d files updated",cntFiles[1],cntFiles[0]);
		}
		catch (Exception ex) {
			log("... error occurred:");
			log(ex);
		}

	}

}
