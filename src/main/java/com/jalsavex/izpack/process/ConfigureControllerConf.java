/*
 * Merges the installed controller.conf with the setup's freshly generated copy and writes the
 * result back as HOCON. getRenderedConfig parses both files and sets the cluster standby flag from
 * the isStandby installer variable. It drops the setup's key, keystore and truststore settings
 * wherever the user has set them, and lets user values win over setup values. Only the js7 subtree
 * is written. The one-file form of process merges the temp file with itself and rewrites it in
 * place.
 */
package com.jalsavex.izpack.process;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigOrigin;
import com.typesafe.config.ConfigOriginFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfigureControllerConf extends ProcessConfigFileHelper {

    /**
     * When both files set one of these keys, the setup's value is removed. Without that,
     * withFallback would merge the setup's nested entries into the user's object instead of
     * keeping the user's value as a unit.
     */
    private static final List<String> configDirectoryKeys = Arrays.asList("js7.configuration.trusted-signature-keys", //
            "js7.web.https.keystore", //
            "js7.web.https.truststores");
    private static final ConfigParseOptions parseOpts = ConfigParseOptions.defaults().setSyntax(ConfigSyntax.CONF);
    private static final ConfigRenderOptions renderOpts = ConfigRenderOptions.concise().setComments(true).setOriginComments(false).setFormatted(true)
            .setJson(false);
    private static final ConfigResolveOptions resolveOpts = ConfigResolveOptions.noSystem().setUseSystemEnvironment(false).setAllowUnresolved(true);
    private static final String pathOfClusterToDelete = "js7.journal";
    private static final String pathOfCluster = "js7.journal.cluster.node.is-backup";
    private static final String rootPath = "js7";
    /**
     * This field is read only through getIsBackupComment, so a subclass can change the comment
     * written above an added is-backup entry.
     */
    private String isBackupComment = "Controller cluster configuration for the standby node";

    @Override
    protected String getConfigFilename() {
        return "controller.conf";
    }

    @Override
    protected String getConfigDir() {
        return idata.getVariable("APPDATA_PATH");
    }

    @Override
    protected String getConfigSubDir() {
        return "config";
    }

    protected String getIsBackupComment() {
        return isBackupComment;
    }

    @Override
    protected void process(File configTmpFile) throws Exception {
        Files.write(configTmpFile.toPath(), getRenderedConfig(configTmpFile, configTmpFile).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void process(File configFile, File configTmpFile) throws Exception {
        Files.write(configFile.toPath(), getRenderedConfig(configFile, configTmpFile).getBytes(StandardCharsets.UTF_8));
    }

    private String getRenderedConfig(File configFile, File configTmpFile) {
        ConfigFactory.invalidateCaches();
        Config userConfig = ConfigFactory.parseFile(configFile, parseOpts);

        // For a node that is not a standby, the user's whole js7.journal block is dropped when it
        // carries is-backup, so that flag does not survive. hasPathOrNull also catches an explicit
        // null.
        if ("no".equals(idata.getVariable("isStandby")) && userConfig.hasPathOrNull(pathOfCluster)) {
            userConfig = userConfig.withoutPath(pathOfClusterToDelete);
        }
        Config setupConfig = ConfigFactory.parseFile(configTmpFile, parseOpts);
        // For a standby node, the setup copy gets is-backup = yes with the comment above it,
        // unless the setup file already sets the flag.
        if ("yes".equals(idata.getVariable("isStandby")) && !setupConfig.hasPath(pathOfCluster)) {
            ConfigOrigin origin = ConfigOriginFactory.newSimple().withComments(Collections.singletonList(getIsBackupComment()));
            ConfigValue val = ConfigValueFactory.fromAnyRef("yes").withOrigin(origin);
            setupConfig = setupConfig.withValue(pathOfCluster, val);
        }
        for (String configDirectoryKey : configDirectoryKeys) {
            if (userConfig.hasPath(configDirectoryKey) && setupConfig.hasPath(configDirectoryKey)) {
                setupConfig = setupConfig.withoutPath(configDirectoryKey);
            }
        }
        // Each file is resolved without system properties or environment variables, and unresolved
        // substitutions are left in place. After that, a key set to 1 by the user and 2 by the
        // setup renders as 1, and setup-only keys are added.
        return userConfig.resolve(resolveOpts).withFallback(setupConfig.resolve(resolveOpts)).withOnlyPath(rootPath).root().render(renderOpts);
    }

}
