/*
 * Merges the installed private.conf under config/private with the setup's generated copy and
 * writes the merged js7 subtree back as HOCON, with user values taking precedence. The one-file
 * overload of process leaves everything untouched.
 */
package com.jalsavex.izpack.process;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigSyntax;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class ConfigurePrivateConf extends ProcessConfigFileHelper {

    /**
     * When both files set one of these keys, the setup's value is removed. The user's value is
     * then kept whole instead of being merged with setup sub-keys by withFallback.
     */
    private static final List<String> configDirectoryKeys = Arrays.asList("js7.configuration.trusted-signature-keys", //
            "js7.web.https.keystore", //
            "js7.web.https.truststores");
    private static final ConfigParseOptions parseOpts = ConfigParseOptions.defaults().setSyntax(ConfigSyntax.CONF);
    private static final ConfigRenderOptions renderOpts = ConfigRenderOptions.concise().setComments(true).setOriginComments(false).setFormatted(true)
            .setJson(false);
    /**
     * Resolution uses no system properties or environment variables, and unresolved substitutions
     * stay as written rather than raising an error.
     */
    private static final ConfigResolveOptions resolveOpts = ConfigResolveOptions.noSystem().setUseSystemEnvironment(false).setAllowUnresolved(true);

    private static final String rootPath = "js7";

    @Override
    protected String getConfigFilename() {
        return "private.conf";
    }

    @Override
    protected String getConfigDir() {
        return idata.getVariable("APPDATA_PATH");
    }

    @Override
    protected String getConfigSubDir() {
        return "config" + File.separator + "private";
    }

    @Override
    protected void process(File configTmpFile) throws Exception {

    }

    @Override
    protected void process(File configFile, File configTmpFile) throws Exception {
        Files.write(configFile.toPath(), getRenderedConfig(configFile, configTmpFile).getBytes(StandardCharsets.UTF_8));
    }

    private String getRenderedConfig(File configFile, File configTmpFile) {
        ConfigFactory.invalidateCaches();
        Config userConfig = ConfigFactory.parseFile(configFile, parseOpts);
        Config setupConfig = ConfigFactory.parseFile(configTmpFile, parseOpts);
        for (String configDirectoryKey : configDirectoryKeys) {
            if (userConfig.hasPath(configDirectoryKey) && setupConfig.hasPath(configDirectoryKey)) {
                setupConfig = setupConfig.withoutPath(configDirectoryKey);
            }
        }
        // Each file is resolved on its own before the merge. User values then override setup
        // values and setup-only keys are added, while anything outside js7 is left out of the
        // written file.
        return userConfig.resolve(resolveOpts).withFallback(setupConfig.resolve(resolveOpts)).withOnlyPath(rootPath).root().render(renderOpts);
    }

}
