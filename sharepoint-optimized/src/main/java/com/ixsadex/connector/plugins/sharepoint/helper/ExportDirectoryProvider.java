/*
 * Chooses a base persistent-store directory once at class load and builds a per-connector export
 * directory beneath it. The static block prefers the CONNECTORS_PERSISTENT_STORE path, then
 * /connector-data if it already exists, then /tmp/connector-data. Each instance appends the config
 * id to that base, creates the folders if needed, and get() hands back the result.
 */
package com.ixsadex.connector.plugins.sharepoint.helper;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;

import java.io.File;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ExportDirectoryProvider {

    /**
     * Null when the variable is unset; isNotBlank treats null and whitespace-only values as blank.
     */
    public static final String CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR = System.getenv("CONNECTORS_PERSISTENT_STORE");
    private static final String CONNECTOR_DATA_DEFAULT_DIR = "/connector-data";

    public static final boolean CONNECTORS_PERSISTENT_STORE_PATH_SPECIFIED = StringUtils.isNotBlank(CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR); // true when CONNECTORS_PERSISTENT_STORE is set

    private static File PERSISTENT_STORE_DIR; // base directory holding one subfolder per connector id

    File exportDirectory;

    static {

        // setup the persistent store dir for this connector
        if (StringUtils.isNotBlank(CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR)) {

            PERSISTENT_STORE_DIR = new File(CONNECTORS_PERSISTENT_STORE_PATH_ENV_VAR);

        } else if (new File(CONNECTOR_DATA_DEFAULT_DIR).exists()) {

            PERSISTENT_STORE_DIR = new File(CONNECTOR_DATA_DEFAULT_DIR);

        } else {

            PERSISTENT_STORE_DIR = getTmpPersistentStoreDir();

        }

    }

    @Inject
    public ExportDirectoryProvider(SharepointConfig sharepointConfig) {
        File distributedExporterDirectory = new File(PERSISTENT_STORE_DIR, sharepointConfig.id());

        // The else branch runs both when the folder already exists and when mkdirs returns false.
        if (!distributedExporterDirectory.exists() && distributedExporterDirectory.mkdirs()) {
            log.info("Created the persistent store directory: {}", distributedExporterDirectory);
        } else {
            log.info("Using distributedExporterDirectory: {}", distributedExporterDirectory);
        }

        // Absolute form of the same path, so a relative store path resolves against the working
        // directory.
        this.exportDirectory = new File(distributedExporterDirectory.getAbsolutePath());

        // mkdirs returns false when the folder already exists, which is the normal outcome after
        // the step above.
        if (this.exportDirectory.mkdirs()) {
            log.info("Created export directory: {}", this.exportDirectory);
        } else {
            log.info("Found existing export directory: {}", this.exportDirectory);
        }

    }

    private static File getTmpPersistentStoreDir() {
        return new File("/tmp/connector-data");
    }

    public File get() {
        return this.exportDirectory;
    }

}
