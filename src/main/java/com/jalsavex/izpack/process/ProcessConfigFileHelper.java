/*
 * Base for installer steps that write one configuration file at getConfigDir()/subdir/name. run
 * parses "-f name", "-d subdir", "-s" (quiet) and "-t" (keep the tmp_ file). It then picks one of
 * three cases. An existing writable file is merged with its tmp_ copy through process(configFile,
 * configTmpFile). A read-only file is only reported. A missing file is built from the tmp_ copy
 * through process(configTmpFile) and then renamed into place. Subclasses supply the names and both
 * process methods; the protected helpers handle quoting, password masking and comment removal.
 */
package com.jalsavex.izpack.process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.StringTokenizer;

abstract public class ProcessConfigFileHelper extends ProcessHelper {
	
	/**
	 * Replaced by the installMode variable when set; "update" only adds log lines when the target
	 * file is missing.
	 */
	protected String installMode = "install";

    abstract protected String getConfigFilename();

    abstract protected String getConfigDir();

    abstract protected String getConfigSubDir();

    abstract protected void process(File configFile, File configTmpFile) throws Exception;

    abstract protected void process(File configTmpFile) throws Exception;
    
    @Override
    public boolean run(String[] args) throws Exception {
        try {
        	ok = true;
			if (idata.getVariable("installMode") != null) {
				installMode = idata.getVariable("installMode");
			}
            String  configFilename = null;
            String  configTmpFilename = null;
            String  configSubDir = null;
            boolean silent = false;
            boolean test = false;
            int     argsLength = args.length;
            
            for (int i = 0; i < argsLength; i++) {
                if (args[i].equals("-f") && i+1 < argsLength)
                    configFilename = args[i+1];

                if (args[i].equals("-d") && i+1 < argsLength)
                    configSubDir = args[i+1];

                if (args[i].equals("-s"))
                    silent = true;
                
                if (args[i].equals("-t"))
                    test = true;
            }

            verbose = !silent;

            if (configFilename == null)
                configFilename = getConfigFilename();

            if (configSubDir == null)
                configSubDir = getConfigSubDir();

            // Only possible when a subclass returns null for its name or subdirectory.
            if (configFilename == null || configSubDir == null)
				throw new IllegalArgumentException("The filename parameter is missing.");
                        
            if (configTmpFilename == null) 
                configTmpFilename = getConfigTmpFilename(configFilename);

            File configDir       = new File(getConfigDir(), configSubDir);
            File configFile      = new File(configDir, configFilename);
            File configTmpFile   = new File(configDir, configTmpFilename);
            
            // A tmp_ file next to an existing one means an earlier installation left its new
            // defaults there.
            boolean withTmpFile  = configTmpFile.exists();

			log("");
			log(60, "+" + repeat('-', 120));
			log("|   Configuration of ./%2$s/%1$s", configFilename, configSubDir.replace('\\', '/'));
			log(60, "+" + repeat('-', 120));

            if (configFile.exists() && configFile.canWrite()) {
				try {

					if (withTmpFile) {
						log("... %1$s of a previous installation found", configFilename);
					}
					process(configFile, configTmpFile);
					log("... done");
					
				} catch (Exception e) {
					log("... error occurred:");
					log(e);
					log("... configuration failed");
					if (withTmpFile) {
						log("... please look at %1$s for new configuration entries", configTmpFile.getAbsolutePath());
					}
				}
            }
            else {
                if (configFile.exists()) {
                	
						if (withTmpFile) {
							log("... %1$s of a previous installation found", configFilename);
						} else {
							log("... %1$s found", configFilename);
						}
						log("... but it has no write permissions");
						log("... configuration failed");
						if (withTmpFile) {
							log("... please look at %1$s for new configuration entries", configTmpFile.getAbsolutePath());
						}
				}
                else {
                    if (configTmpFile.canWrite()) {
                    	if(installMode.equals("update")) {
    						log("... %1$s of a previous installation not found", configFilename);
    						log("... a default %1$s will be used", configFilename);
                    	}
                    	process(configTmpFile);
                    	// A failed rename is thrown and then logged by the outer catch, and run
                    	// still returns ok.
                    	if (!rename(configTmpFile, configFile)) {
		    				log("... configuration failed");
		                    throw new Exception(String.format("%1$s couldn't renamed to %2$s", configTmpFile.getAbsolutePath(), configFile.getAbsolutePath()));
                    	}
                    	log("... done");
                    }
                }
            }
			// With -t the tmp_ file is kept for inspection.
			if (!test && configTmpFile.canWrite()) 
				configTmpFile.delete();
        } 
        catch (Exception e) {
			log(e);
        }
        
        return ok;
    }
    
    protected String getConfigTmpFilename(String configFilename) {
        return "tmp_" + configFilename;
    }
    
    private boolean rename(File src, File dest) {
    	// Shell and cmd scripts are moved with renameTo. Other files are rewritten line by line
    	// with the helper's newline, which normalises line endings, and then the source is
    	// deleted. The result stays true even if that delete fails.
    	String srcName = src.getName().toLowerCase();
    	boolean ret = true;
    	
		try {
			if (srcName.endsWith(".sh") || srcName.endsWith(".cmd")) {
		    	ret = src.renameTo(dest);
			}
			else {
		    	BufferedReader in = new BufferedReader(new FileReader(src));

		    	StringWriter writer = new StringWriter();
		    	
		    	String line = "";
		    	while ((line = in.readLine()) != null) {
	            	writer.append(line + newline);
		    	}
		    	in.close();

		    	BufferedWriter out = new BufferedWriter(new FileWriter(dest));
	            out.write(writer.toString()); 
	            out.close(); 
		    	src.delete();
		    	ret = true;
			}
		} catch (Exception e) {
			log(e);
			ret = false;
		} 
		return ret;
    }
    
    /**
     * Swaps the quote kinds: every single quote becomes a double quote and the reverse, so 'a "b"'
     * becomes "a 'b'".
     */
    protected String normalizeValue(String str) {

        StringTokenizer st = new StringTokenizer(str.trim(), "'", true);
        String  s = "";
        String  t = "";
        
        while(st.hasMoreTokens()) { 
            t  = st.nextToken(); 
            s += (t.equals("'") ? "\"" : t.replace('"', '\'')); 
        }
          
        return s;
    }

    /**
     * A key containing "password" (case-sensitive) hides the whole value. Otherwise only the first
     * -password= value is masked, so "-u=a -password=x -v" becomes "-u=a -password=*** -v".
     */
    protected String maskPasswordForLog(String key, String val) {
    	if (key.indexOf("password") > -1) {
    		val = "***";
    	}
    	else if (val.indexOf("-password") > -1) {
    		val = val.replaceFirst("-password=[^\\p{Blank}]*([\\p{Blank}]*|')","-password=***$1");	
    	}
    	return val;
    }

	protected String removeComments(BufferedReader in, char... lineCommentChars) throws IOException {
    	StringWriter writer = new StringWriter();
    	StringWriter writer2 = new StringWriter();
    	
    	String line = "";
    	while ((line = in.readLine()) != null) {
        	// Backslashes not followed by a quote are doubled. Inside quotes, StreamTokenizer's
        	// escape handling turns them back into one backslash, and the TT_WORD case halves them
        	// for unquoted text. A backslash before a quote stays single, so the tokenizer reads
        	// it as an escaped quote.
        	writer.append(line.replaceAll("\\\\(?!['\"])","\\\\\\\\")  + newline);
    	}
    	in.close();
    	
    	StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(writer.toString()));
    	tokenizer.resetSyntax();
    	tokenizer.slashStarComments(true);
    	tokenizer.slashSlashComments(true);
    	tokenizer.eolIsSignificant(false);

    	// Control characters, including CR and LF, separate tokens, while tab and every character
    	// from space up to 255 are word characters. This keeps spaces inside a line's text.
    	tokenizer.whitespaceChars(0, 8);
    	tokenizer.whitespaceChars(10, 31);

    	tokenizer.wordChars(9, 9);
    	tokenizer.wordChars(32, 255);

    	tokenizer.commentChar('/');
    	if (lineCommentChars != null) {
    		for(char c : lineCommentChars) {
    			tokenizer.commentChar(c);
    		}
    	}

    	tokenizer.quoteChar('"');
    	tokenizer.quoteChar('\'');
    	
    	int ttype = 0;
		int lastline = -1;
    	String s="";
    	while(ttype != StreamTokenizer.TT_EOF ) {
        	ttype = tokenizer.nextToken();

    		String sval = "";
    		switch (ttype) {
    		case StreamTokenizer.TT_NUMBER:
    			sval = tokenizer.nval + "";
    			break;

    		case StreamTokenizer.TT_WORD:
    			sval = tokenizer.sval.replaceAll("\\\\\\\\","\\\\");
    			break;
    			
    		case StreamTokenizer.TT_EOL:
    			break;
    			
    		case  '"':
    			// Quoted strings come back with their quotes, and inner quotes of the same kind
    			// are escaped again.
    			sval = "\"" + tokenizer.sval.replaceAll("\"","\\\\\"") + "\""; 
    			break;
    			
    		case  '\'':
    			sval = "'" + tokenizer.sval.replaceAll("'","\\\\'") + "'";
				break;
    		}

    		int lineno = tokenizer.lineno();
    		// Tokens on the same source line are joined with no separator, and a new line number
    		// writes out the previous line. A line holding only comments or whitespace yields no
    		// output line. Because each input line ended with a newline, the line number at EOF is
    		// one past the last line, so the last line is also written.
    		if (lineno== lastline) {
    			s += sval;
    		}
    		else {
    			if (lastline != -1) {
    				writer2.append(s + newline);
    			}
    			s = sval;
    		}
    		lastline = lineno;
    	}
    	
    	return writer2.toString();
    }
}
