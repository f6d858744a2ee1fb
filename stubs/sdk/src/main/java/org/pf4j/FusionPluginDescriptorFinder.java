/*
 * Builds plugin descriptors from manifest main attributes: it appends an optional suffix from a
 * system property to the plugin id, defaults a missing SDK version, and maps the plugin type to a
 * start priority.
 */
package org.pf4j;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * customized descriptor finder for Fusion plugins
 *
 */
public class FusionPluginDescriptorFinder extends ManifestPluginDescriptorFinder {

    private static final Logger logger = LoggerFactory.getLogger(FusionPluginDescriptorFinder.class);

    private static String PLUGIN_TYPE_SUFFIX_KEY = "plugin.type.suffix";
    private static String PLUGIN_TYPE_SUFFIX =
            System.getProperty(FusionPluginDescriptorFinder.PLUGIN_TYPE_SUFFIX_KEY);
    private static String DEFAULT_SDK_VERSION = "1.0.0";
    private static String MANIFEST_FILE_LOCATION = File.separator + "META-INF" + File.separator + "MANIFEST.MF";
    private static String PLUGIN_ID = "Plugin-Id";
    private static String PLUGIN_TYPE = "Plugin-Type";
    private static String PLUGIN_SDK_VERSION = "Plugin-Connectors-SDK-Version";


    /**
     * start priority of plugins of a specific type; unknown types get the lowest priority.
     */
    private enum StartPriority {
        CONTROLLER(1, "grpc-service"),
        CONNECTOR(2, "connector"),
        UNKNOWN(99, "..unknown..");

        private int priority;
        private String type;

        StartPriority(int priority, String type) {
            this.priority = priority;
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public int getPriority() {
            return priority;
        }

        public static StartPriority getStartPriority(String type) {
            for (StartPriority value : StartPriority.values()) {
                if (value.getType().equalsIgnoreCase(type)) {
                    return value;
                }
            }
            return StartPriority.UNKNOWN;
        }
    }

    @Inject
    public FusionPluginDescriptorFinder() {
    }

    @Override
    protected Manifest readManifest(Path pluginPath) throws PluginException {
        if (Files.isDirectory(pluginPath)) {
            Path manifestPath = Paths.get(pluginPath + MANIFEST_FILE_LOCATION);
            logger.debug("Lookup plugin descriptor in '{}'", manifestPath);

            if (Files.notExists(manifestPath)) {
                throw new PluginException("Cannot find '{}' path", manifestPath);
            }

            try (InputStream input = Files.newInputStream(manifestPath)) {
                return new Manifest(input);
            } catch (IOException e) {
                throw new PluginException(e);
            }
        }

        // Any path that is not a directory gives a null manifest here, whereas pf4j's
        // ManifestPluginDescriptorFinder also reads the manifest from inside jar and zip plugin
        // files.
        return null;
    }

    @Override
    public PluginDescriptor createPluginDescriptor(Manifest manifest) {
        FusionPluginDescriptor descriptor = (FusionPluginDescriptor) super.createPluginDescriptor(manifest);

        Attributes attributes = manifest.getMainAttributes();
        //Plugin id gets an optional suffix taken from a system property
        String pluginId = addPluginTypeSuffix(attributes.getValue(PLUGIN_ID));
        descriptor.setPluginId(pluginId);

        String type = attributes.getValue(PLUGIN_TYPE);
        descriptor.setPluginType(type);
        descriptor.setSDKVersion(attributes.getValue(PLUGIN_SDK_VERSION));

        StartPriority startPriority = StartPriority.getStartPriority(type);
        descriptor.setStartPriority(startPriority.getPriority());

        logger.debug("loading Plugin with plugin-type {} with start priority of {}",
                type, startPriority.getPriority());
        return descriptor;
    }

    @Override
    protected DefaultPluginDescriptor createPluginDescriptorInstance() {
        return new FusionPluginDescriptor();
    }


    private static String addPluginTypeSuffix(String pluginId) {
        if (!Strings.isNullOrEmpty(PLUGIN_TYPE_SUFFIX)) {
            return String.format("%s.%s", pluginId, PLUGIN_TYPE_SUFFIX);
        } else {
            return pluginId;
        }
    }

    /**
     *
     * customized descriptor created for Fusion plugins
     *
     */
    public static class FusionPluginDescriptor extends DefaultPluginDescriptor {

        private String pluginType;
        private String sdkVersion;
        private int startPriority;

        private FusionPluginDescriptor() {
        }

        public String getPluginType() {
            return pluginType;
        }

        void setSDKVersion(String sdkVersion){
            this.sdkVersion = DEFAULT_SDK_VERSION;
            if(sdkVersion != null){
                this.sdkVersion = sdkVersion;
            }
        }

        public String getSDKVersion(){
            return sdkVersion;
        }

        void setPluginType(String pluginType) {
            this.pluginType = pluginType;
        }

        public int getStartPriority() {
            return startPriority;
        }

        public void setStartPriority(int startPriority) {
            this.startPriority = startPriority;
        }

        @Override
        public String toString() {
            return "FusionPluginDescriptor [pluginType=" + pluginType + ", " + super.toString() + "]";
        }
    }
}
