/*
 * Copies a hibernate configuration chosen in the installer into resources/joc under the
 * APPDATA_PATH directory, applying addHikari to the parsed XML before writing. Failures are passed
 * to Install.setDbConnectionError and logged rather than thrown.
 */
package com.jalsavex.izpack.process;

import com.jalsavex.izpack.util.Install;
import com.jalsavex.izpack.util.XmlInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CopyHibernateConfFile extends ProcessHelper {

    @Override
    public boolean run(String[] args) throws Exception {
        ok = true;
        try {
            Path targetDir = null;
            Path targetFile = null;
            Path targetTmpFile = null;
            String sourceFile = idata.getVariable("hibernateConfFile");
            String hibernateBaseName = "hibernate.cfg.xml";

            targetDir = Paths.get(idata.getVariable("APPDATA_PATH"), "resources", "joc");
            targetFile = targetDir.resolve(hibernateBaseName);
            targetTmpFile = targetDir.resolve("tmp_" + hibernateBaseName);
            String target = "./resources/joc/" + targetFile.getFileName().toString();
            // Any leftover tmp_hibernate.cfg.xml is removed first, even when no source file is
            // given.
            Files.deleteIfExists(targetTmpFile);
            if (sourceFile == null || sourceFile.isEmpty()) {
                // nothing to do if no hibernate.cfg.xml is copied
                return true;
            }
            writeHeader("Copy hibernate configuration file " + sourceFile + " to " + target);
            XmlInfo hibernateDom = new XmlInfo(sourceFile);
            boolean nothingToDo = addHikari(hibernateDom);
            // Writing is skipped only when addHikari reported nothing to change and the source
            // already is the target. The exists check comes first because Files.isSameFile throws
            // when a distinct path does not exist.
            if (nothingToDo && Files.exists(targetFile) && Files.isSameFile(Paths.get(sourceFile), targetFile)) {
                log("... nothing to do");
            } else {
                writeXML(targetFile.toFile(), hibernateDom.getDom());
                log("... done");
            }
        } catch (Exception e) {
            Install.setDbConnectionError(e.toString());
            log("... error occurred:");
            log(e);
        }
        return ok;
    }

}
