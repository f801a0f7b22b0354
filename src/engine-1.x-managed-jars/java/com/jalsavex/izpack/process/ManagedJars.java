/*
 * Moves freshly unpacked jar files from a staging directory into the installation's lib directory,
 * removing superseded copies on the way. run picks the two directories and either renames the
 * whole staging directory when lib is missing, or calls update to merge. update runs in a fixed
 * order: it deletes outdated product jars, moves in new product jars, replaces whole subdirectory
 * trees, installs third-party jars via the pattern table, moves any remaining files, and finally
 * demands that nothing is left in staging. cntErr and cntRemove are reset at the start of update
 * and changed only by deleteOldJar.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManagedJars extends ProcessHelper {
    
    /**
     * copyThirdPartyJars matches each regex case-insensitively against file names in both
     * directories. The ^ and $ anchors force a whole-name match, and the character class lets a
     * version suffix follow the base name, so "guava-18.0.jar" matches "^guava[\\d\\.-]*\\.jar$"
     * while "guice-servlet-3.jar" does not match the plain guice entry. Entries using + need at
     * least one version character, and saxon allows only one digit plus an optional "he".
     */
    private final String[] thirdPartyPatterns = new String[] { 
            "^activation[\\d\\.-]*\\.jar$",
            "^akka-actor_[\\d\\.-]*\\.jar$",
            "^akka-slf4j_[\\d\\.-]*\\.jar$",
            "^antlr[\\d\\.-]*\\.jar$",
            "^asm[\\d\\.-]*\\.jar$",
            "^asm-all[\\d\\.-]*\\.jar$",
            "^bcprov-ext-jdk\\d+(?:on)?[\\d\\.-]*\\.jar$",
            "^commons-beanutils-core[\\d\\.-]*\\.jar$",
            "^commons-codec[\\d\\.-]*\\.jar$",
            "^commons-httpclient[\\d\\.-]*\\.jar$",
            "^commons-lang-[\\d\\.]*\\.jar$",
            "^commons-lang3-[\\d\\.]*\\.jar$",
            "^commons-logging[\\d\\.-]*\\.jar$",
            "^commons-net[\\d\\.-]*\\.jar$",
            "^commons-ssl[\\d\\.-]*\\.jar$",
            "^config[\\d\\.-]*\\.jar$",
            "^db2jcc[\\d\\.-]*\\.jar$",
            "^db2jcc_license_cu[\\d\\.-]*\\.jar$",
            "^dom4j[\\d\\.-]*\\.jar$",
            "^guava[\\d\\.-]*\\.jar$",
            "^guice[\\d\\.-]*\\.jar$",
            "^guice-servlet[\\d\\.-]*\\.jar$",
            "^h2[\\d\\.-]*\\.jar$",
            "^httpclient[\\d\\.-]*\\.jar$",
            "^httpcore[\\d\\.-]*\\.jar$",
            "^jackson-annotations-[\\d\\.]*\\.jar$",
            "^javax\\.inject[\\d\\.-]*\\.jar$",
            "^jaxen[\\d\\.-]*\\.jar$",
            "^jaybird-full[\\d\\.-]*\\.jar$",
            "^jboss-logging[\\dGA\\.-]*\\.jar$",
            "^jboss-transaction-api_.*\\.jar$",
            "^jce-jdk[\\d\\.-]*\\.jar$",
            "^jcifs[\\d\\.-]*\\.jar$",
            "^jdom[\\d\\.-]*\\.jar$",
            "^joda-convert[\\d\\.-]*\\.jar$",
            "^joda-time[\\d\\.-]*\\.jar$",
            "^joda-time-hibernate[\\d\\.-]*\\.jar$",
            "^jsch[\\d\\.-]*\\.jar$",
            "^jsr305[\\d\\.-]*\\.jar$",
            "^jtds[\\d\\.-]*\\.jar$",
            "^jul-to-slf4j[\\d\\.-]*\\.jar$",
            "^log4j[\\d\\.-]*\\.jar$",
            "^mail[\\d\\.-]*\\.jar$",
            "^mariadb-java-client[\\d\\.-]+\\.jar$",
            "^mimepull[\\d\\.-]*\\.jar$",
            "^ojdbc[\\d\\.-]*\\.jar$",
            "^org\\.apache\\.commons[\\d\\.-]*\\.jar$",
            "^org\\.eclipse\\.jface_[\\d\\.v-]+\\.jar$",
            "^org\\.eclipse\\.wst\\.xml\\.xpath2\\.processor_[\\d\\.]+\\.jar$",
            "^paranamer[\\d\\.-]*\\.jar$",
            "^parboiled-core[_\\dRC\\.-]*\\.jar$",
            "^parboiled-scala[_\\dRC\\.-]*\\.jar$",
            "^poi[\\d\\.-]+\\.jar$",
            "^postgresql[\\d\\.-]+\\.jar$",
            "^saxon\\d(?:he)?\\.jar$",
            "^scala-library[\\d\\.-]*\\.jar$",
            "^scala-reflect[\\d\\.-]*\\.jar$",
            "^scala-xml[\\d\\.-]*\\.jar$",
            "^serializer[\\d\\.-]*\\.jar$",
            "^shiro-core[\\d\\.-]*\\.jar$",
            "^slf4j-api[\\d\\.-]*\\.jar$",
            "^slf4j-log4j[\\d\\.-]*\\.jar$",
            "^spray-can_[\\dRC\\.-]*\\.jar$",
            "^spray-client_[\\dRC\\.-]*\\.jar$",
            "^spray-http_[\\dRC\\.-]*\\.jar$",
            "^spray-httpx_[\\dRC\\.-]*\\.jar$",
            "^spray-io_[\\dRC\\.-]*\\.jar$",
            "^spray-json_[\\dRC\\.-]*\\.jar$",
            "^spray-util_[\\dRC\\.-]*\\.jar$",
            "^swt[\\d\\.-]*\\.jar$",
            "^trilead-ssh2-build[\\d\\.-]*\\.jar$",
            "^webdavclient4j-core[\\d\\.-]*\\.jar$",
            "^xalan[\\d\\.-]*\\.jar$",
            "^xercesImpl[\\d\\.-]*\\.jar$",
            "^xml-apis[\\d\\.-]*\\.jar$" 
    };
    
    /**
     * Number of jars deleteOldJar failed to delete. Together with cntRemove, the number it did
     * delete, it selects the summary message in update.
     */
    private int cntErr = 0;
    private int cntRemove = 0;
    
    @Override
    public boolean run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {
        // Fills the inherited fields that the helpers read; idata supplies the install path and
        // the APP_VER variable.
        this.idata = AutomatedInstallData.getInstance();
        this.handler = handler;
        ok = true;
        
        // The defaults are <install>/lib as the target and <install>/tmp_lib as the source.
        // args[0] overrides the source and args[1] the target, the reverse of the declaration
        // order.
        String jarsTargetDirName = idata.getInstallPath() + File.separator + "lib";
        String jarsSrcDirName = idata.getInstallPath() + File.separator + "tmp_lib";
        
        if (args.length > 0) {
            jarsSrcDirName = args[0];
        }
        
        if (args.length > 1) {
            jarsTargetDirName = args[1];
        }
        
        File jarsSrcDir = new File(jarsSrcDirName);
        File jarsTargetDir = new File(jarsTargetDirName);
        
        log("");
        log(60, "+" + repeat('-', 120));
        log("|   Update jar files in ./lib");
        log(60, "+" + repeat('-', 120));
        
        // A missing lib is created by a single rename of the staging directory; otherwise files
        // are merged one by one. Every exception, including the leftover-files exception at the
        // end of update, is logged here and not rethrown.
        try {
            if (!jarsTargetDir.exists()) {
                if (!jarsSrcDir.renameTo(jarsTargetDir)) {
                    throw new Exception(String.format("The directory %1$s %ncouldn't be renamed to %2$s", jarsSrcDir, jarsTargetDir));
                }
                log("... done");
            } else {
                update(jarsSrcDir, jarsTargetDir);
            }
            
        } catch (Exception e) {
            log("... error occurred:");
            log(e);
        }
        
        return ok;
    }
    
    private void update(final File jarsSrcDir, final File jarsTargetDir) throws Exception {
        // Group 1 is the jar's prefix (for example "com.jalsavex.foo"). Group 2 is what follows
        // "-<digit>.<digits>". Because \d+ can backtrack, group 2 may begin with a digit.
        String sosJarsPattern = "^(com\\.sos\\..+)-\\d\\.\\d+(.+)\\.jar$";
        // Both lists use the same pattern case-insensitively, but p is compiled without that flag.
        // A name that was listed only because case was ignored therefore fails m.find() below and
        // is skipped.
        Vector<File> jars = SOSFile.getFilelist(jarsSrcDir.getAbsolutePath(), sosJarsPattern, Pattern.CASE_INSENSITIVE);
        Vector<File> oldJars = SOSFile.getFilelist(jarsTargetDir.getAbsolutePath(), sosJarsPattern, Pattern.CASE_INSENSITIVE);
        Pattern p = Pattern.compile(sosJarsPattern);
        Matcher m = null;
        File oldJar = null;
        ArrayList<String> prefixes = new ArrayList<String>();
        
        cntErr = 0;
        cntRemove = 0;

        for (File jar : jars) {
            m = p.matcher(jar.getName());
            if (m.find()) {
                // The three engine prefixes form one family: a new jar for any one of them marks
                // all three for removal from lib. prefixes may hold duplicates; that is harmless,
                // because deleteOldJar ignores files that are already gone.
                if (m.group(1).equals("com.jalsavex.spooler") || 
                    m.group(1).equals("com.jalsavex.scheduler.engine.data") ||
                    m.group(1).equals("com.jalsavex.scheduler.engine")) {
                    prefixes.add("com.jalsavex.spooler");
                    prefixes.add("com.jalsavex.scheduler.engine.data");
                    prefixes.add("com.jalsavex.scheduler.engine");
                } else {
                    prefixes.add(m.group(1));
                }
            }
        }
        
        log("... trying to delete obsolete jar files");
        for (String prefix : prefixes) {
            // Old jars carried no version in their names. substring(4) drops "com.", so prefix
            // "com.jalsavex.foo" maps to "sos.foo.jar". Every prefix starts with "com.jalsavex.", so the cut
            // is always in range.
            if (prefix.equals("com.jalsavex.scheduler.editor")) {
                oldJar = new File(jarsTargetDir, "scheduler-editor.jar");
            } else {
                oldJar = new File(jarsTargetDir, prefix.substring(4) + ".jar");
            }
            if (oldJar.exists()) {
                deleteOldJar(oldJar);
            }
        }

        // A lib jar is deleted if its prefix is being replaced, or if its version text does not
        // match APP_VER. For a name ending "-1.10.11.5.jar", group 2 is ".11.5" and substring(1,5)
        // gives "11.5", so the jar is kept only when APP_VER ends with "11.5". A group 2 shorter
        // than five characters throws, and the empty catch keeps the jar. A jar hit by both checks
        // is deleted once, because the second call finds it gone.
        for (File jar : oldJars) {
            m = p.matcher(jar.getName());
            if (m.find()) {
                if (prefixes.contains(m.group(1))) {
                    deleteOldJar(jar);
                }
                try {
                    if (!idata.getVariable("APP_VER").endsWith(m.group(2).substring(1, 5))) {
                        deleteOldJar(jar);
                    }
                } catch (Exception e) {
                }
            }
        }
        
        // Only the two deletion passes above are summarized here. Later deletions by
        // compareAndDeleteOlderJar still change the counters but are never reported, and
        // installError set here can be overwritten at the end.
        if (cntErr + cntRemove == 0) {
            log("... nothing to do");
        } else if (cntErr == 0) {
            log("... done");
        } else {
            log("Please delete the above %1$d jar files manually.", cntErr);
            idata.setVariable("installError", String.format("%1$d old jar files remained in %2$s. %nPlease delete them manually.", cntErr,
                    jarsTargetDir.getAbsolutePath()));
        }
        
        log("... trying to install new jar files");
        // Each product jar keeps its name. renameJar replaces an existing lib file only if that
        // file is writable.
        for (File jar : jars) {
            oldJar = new File(jarsTargetDir, jar.getName());
            renameJar(jar, oldJar);
        }
        
        log("... trying to update 3party jar files");
        // Each named subtree is replaced as a whole: its files in lib are deleted, then the
        // staging tree is merged in.
        renameSubDir(jarsSrcDir, jarsTargetDir, "hibernate");
        renameSubDir(jarsSrcDir, jarsTargetDir, "jetty_ext");
        renameSubDir(jarsSrcDir, jarsTargetDir, "log/nop");
        renameSubDir(jarsSrcDir, jarsTargetDir, "log/log4j");
        renameSubDir(jarsSrcDir, jarsTargetDir, "log/logback");
        
        for (String thirdPartyPattern : thirdPartyPatterns) {
            copyThirdPartyJars(jarsSrcDir, jarsTargetDir, thirdPartyPattern);
        }
        
        // Files that no earlier step moved, at the top level of staging only, are compared by age
        // with any lib file of the same name and then moved. Files left in subdirectories are
        // caught by the count below.
        File[] srcFiles = jarsSrcDir.listFiles();
        for (File srcFile : srcFiles) {
            if (srcFile.isFile()) {
                File dest = new File(jarsTargetDir, srcFile.getName());
                compareAndDeleteOlderJar(srcFile, dest);
                renameJar(srcFile, dest);
            }
        }
        
        // Empty directories are pruned before counting, so only real leftover files raise the
        // error. If staging is emptied completely, deleteEmptyTree already removes it, and the
        // count of a missing directory is 0.
        deleteEmptyTree(jarsSrcDir);
        int cntSrcFiles = countFilesInTree(jarsSrcDir);
        if (cntSrcFiles > 0) {
            idata.setVariable("installError", String.format("%1$d jar files remained in %2$s. %nPlease move them manually to %3$s", cntSrcFiles,
                    jarsSrcDir.getAbsolutePath(), jarsTargetDir.getAbsolutePath()));
            throw new Exception(String.format("%1$d jar files remained in %2$s. %nPlease move them manually to %3$s", cntSrcFiles,
                    jarsSrcDir.getAbsolutePath(), jarsTargetDir.getAbsolutePath()));
        }
        
        jarsSrcDir.delete();
        log("... done");
    }
    
    /**
     * Only the first staging match is installed. Every lib jar matching the same regex is first
     * compared with it, so an older version with a different name is removed. With no staging
     * match, lib jars are deleted only for the slf4j-log4j and jce-jdk patterns; all other jars
     * stay. Any exception skips this pattern silently.
     */
    private void copyThirdPartyJars(final File srcLibDir, final File libDir, final String regex) {
        
        try {
            Vector<File> thirdPartyJars;
            File thirdPartyJar;
            
            Vector<File> srcJars = SOSFile.getFilelist(srcLibDir.getAbsolutePath(), regex, Pattern.CASE_INSENSITIVE);
            
            if (srcJars.size() > 0) {
                thirdPartyJar = srcJars.firstElement();
                thirdPartyJars = SOSFile.getFilelist(libDir.getAbsolutePath(), regex, Pattern.CASE_INSENSITIVE);
                
                for (File jar : thirdPartyJars) {
                    compareAndDeleteOlderJar(thirdPartyJar, jar);
                }
                
                File dest = new File(libDir, thirdPartyJar.getName());
                renameJar(thirdPartyJar, dest);
                
            } else if (regex.contains("slf4j-log4j") || regex.contains("jce-jdk")) {

                thirdPartyJars = SOSFile.getFilelist(libDir.getAbsolutePath(), regex, Pattern.CASE_INSENSITIVE);
                
                for (File jar : thirdPartyJars) {
                    jar.delete();
                }
            }
            
        } catch (Exception e) {}
    }
    
    /**
     * If the names differ, the lib copy is deleted regardless of age. If they are equal, the
     * staging copy is dropped unless it is more than 12 hours newer than the lib copy. For
     * example, staging 11 h newer gives 11 ≤ 12, so staging is deleted and renameJar then finds
     * nothing to move; at 13 h newer the lib copy is deleted instead. Dropping the staging copy is
     * not logged but is still counted.
     */
    private void compareAndDeleteOlderJar(final File srcFile, final File destFile) {
        
        if (destFile.exists() && !destFile.getName().equals(srcFile.getName())) {
            destFile.delete();
        } else if (destFile.exists() && srcFile.exists()) {
            long srcFileModified = srcFile.lastModified();
            long destFileModified = destFile.lastModified();
            
            if (srcFileModified <= (destFileModified + 12 * 60 * 60 * 1000)) {
                deleteOldJar(srcFile, false);
            } else {
                deleteOldJar(destFile);
            }
        }
    }

    private void deleteOldJar(final File jarFile) {
        deleteOldJar(jarFile, true);
    }
    
    /**
     * A missing file changes no counter. A failed delete is always logged, while a successful one
     * is logged only when verbose is set.
     */
    private void deleteOldJar(final File jarFile, final boolean verbose) {
        if (jarFile.exists()) {
            if (!jarFile.delete()) {
                log("... old jar file %1$s couldn't be removed", jarFile.getName());
                cntErr++;
            } else {
                cntRemove++;
                if (verbose) {
                    logOnlyToLogFile("... old jar file %1$s removed", jarFile.getName());
                }
            }
        }
    }
    
    /**
     * If the destination is not writable it survives, the rename is skipped without a message, and
     * the source stays in staging to be counted as leftover. A failed rename is logged but not
     * added to cntErr.
     */
    private void renameJar(final File jarFile, final File destFile) {
        if (jarFile.exists()) {
            if (destFile.canWrite()) {
                destFile.delete();
            }
            if (!destFile.exists()) {
                if (!jarFile.renameTo(destFile)) {
                    log("... jar file %1$s couldn't be installed", destFile.getName());
                } else {
                    logOnlyToLogFile("... jar file %1$s installed", destFile.getName());
                }
            }
        }
    }

    /**
     * Nothing happens unless the staging subdirectory is a readable directory. Errors are logged,
     * and update continues with the next subdirectory.
     */
    private void renameSubDir(final File jarsSrcDir, final File jarsTargetDir, final String subDirName) {
        try {
            File targetSubDir = new File(jarsTargetDir, subDirName);
            File srcSubDir = new File(jarsSrcDir, subDirName);
            if (srcSubDir.canRead() && srcSubDir.isDirectory()) {
                cleanTree(targetSubDir);
                renameTree(srcSubDir, targetSubDir);
                deleteEmptyTree(srcSubDir);
            }
        } catch (Exception e) {
            log(e);
        }
    }
    
    /**
     * Deletes files recursively but keeps every directory; failed deletes are ignored.
     */
    private void cleanTree(final File folder) {
        if (folder.exists() && folder.isDirectory()) {
            File[] fileList = folder.listFiles();
            for (File fileListItem : fileList) {
                if (fileListItem.isDirectory()) {
                    cleanTree(fileListItem);
                } else {
                    fileListItem.delete();
                }
            }
        }
    }

    /**
     * Works post-order, so child directories are removed before their parent is tested for
     * emptiness. Any directory that still holds a file survives, together with its ancestors.
     */
    private void deleteEmptyTree(final File folder) {
        if (folder.exists() && folder.isDirectory()) {
            File[] fileList = folder.listFiles();
            for (File fileListItem : fileList) {
                if (fileListItem.isDirectory()) {
                    deleteEmptyTree(fileListItem);
                }
            }
            if (folder.list().length == 0) {
                folder.delete();
            }
        }
    }

    /**
     * Empties both subtrees, then removes their now empty directories.
     */
    @SuppressWarnings("unused")
    private void deleteTree(final File jarsSrcDir, final File jarsTargetDir, final String subDirName) {
        File targetSubDir = new File(jarsTargetDir, subDirName);
        File srcSubDir = new File(jarsSrcDir, subDirName);
        cleanTree(targetSubDir);
        cleanTree(srcSubDir);
        deleteEmptyTree(targetSubDir);
        deleteEmptyTree(srcSubDir);
    }
    
    /**
     * Counts regular files recursively; returns 0 for a missing path or one that is not a
     * directory.
     */
    private int countFilesInTree(final File folder) {
        int cnt = 0;
        
        if (folder.exists() && folder.isDirectory()) {
            File[] fileList = folder.listFiles();
            for (File fileListItem : fileList) {
                if (fileListItem.isDirectory()) {
                    cnt += countFilesInTree(fileListItem);
                } else {
                    cnt++;
                }
            }
        }
        
        return cnt;
    }
    
    /**
     * After validation, a plain file standing at the target path is deleted and a missing target
     * directory is created. An existing target file wins over the source file, which is then
     * deleted. In renameSubDir only files that cleanTree could not delete can win this way.
     */
    private void renameTree(final File src, final File target)throws Exception {
        
        if (!src.canRead()) {
            throw new Exception(String.format("source %1$s is not readable", src.getAbsolutePath())); 
        }
        if (!src.isDirectory()) {
            throw new Exception(String.format("source %1$s is not a directory", src.getAbsolutePath()));
        }
        if (target.exists() && !target.isDirectory()) {
            if (!target.delete()) {
                throw new Exception(String.format("target %1$s could not be removed", target.getAbsolutePath()));
            }
        }
        if (!target.exists() && !target.mkdirs()) {
            throw new Exception(String.format("target %1$s could not be created", target.getAbsolutePath()));
        }
        if (!target.canWrite()) {
            throw new Exception(String.format("target %1$s is not writable", target.getAbsolutePath()));
        }
        if (!target.isDirectory()) {
            throw new Exception(String.format("target %1$s is not a directory", target.getAbsolutePath()));
        }
        
        File[] fileList = src.listFiles();
        for (File srcFile : fileList) {
            File targetFile = new File(target, srcFile.getName());
            if (srcFile.isDirectory()) {
                renameTree(srcFile, targetFile);
            } else {
                if (targetFile.exists()) {
                    srcFile.delete();
                }
                if (!targetFile.exists() && !srcFile.renameTo(targetFile)) {
                    throw new Exception(String.format("error at renaming %1$s to %2$s",
                        srcFile.getAbsolutePath(), targetFile.getAbsolutePath()));
                }
                // Deletes the source again if the earlier delete failed while the target copy
                // exists.
                if (targetFile.exists() && srcFile.exists()) {
                    srcFile.delete();
                }
            }
        }
        
        // Removes the source directory once it is empty; nested directories have already been
        // handled by the recursion.
        if (src.list().length == 0) {
            src.delete();
        }
    }
}
