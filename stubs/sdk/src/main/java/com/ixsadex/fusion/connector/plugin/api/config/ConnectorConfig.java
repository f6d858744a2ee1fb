package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ixsadex.fusion.schema.SchemaAnnotations;
import com.ixsadex.fusion.schema.types.ObjectType;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an abstract interface that defines the top level configuration for a connector. Implementations of this interface will need to be a valid interface Model
 */
public interface ConnectorConfig<T extends ConnectorPluginProperties> extends Model {

    @SchemaAnnotations.Property(title = "Type", hints = {
        "readonly",
        "hidden"
    }, description = "A type ID for this connector.")
    @SchemaAnnotations.StringSchema
    public String type();

    /**
     * The order of -100 puts the ID ahead of every other ordered property in the schema. Pipeline
     * and parser follow at -90 and -80.
     */
    @SchemaAnnotations.Property(title = "Configuration ID", description = "A unique identifier for this Configuration.", required = true, order =  -100)
    @SchemaAnnotations.StringSchema(minLength = 1, pattern = "^[a-zA-Z0-9_-]+$")
    public String id();

    @SchemaAnnotations.Property(title = "Collection ID", hints = {
        "readonly",
        "hidden"
    }, description = "The associated content Collection.")
    @SchemaAnnotations.StringSchema(minLength = 1, pattern = "^[a-zA-Z0-9_-]+$")
    public String collectionId();

    @SchemaAnnotations.Property(title = "Pipeline ID", description = "Name of the IndexPipeline used for processing output.", required = true, order =  -90)
    @SchemaAnnotations.StringSchema(minLength = 1, pattern = "^[a-zA-Z0-9_-]+$")
    public String pipelineId();

    @SchemaAnnotations.Property(title = "Parser ID", description = "The Parser to use in the associated IndexPipeline.", order =  -80)
    @SchemaAnnotations.StringSchema(pattern = "^[a-zA-Z0-9_-]+$")
    public String parserId();

    @SchemaAnnotations.Property(title = "Description", order = -70, hints = "lengthy", description = "Optional description")
    @SchemaAnnotations.StringSchema(maxLength = 125)
    public String description();

    @SchemaAnnotations.Property(title = "Date Created", hints = {
        "readonly",
        "hidden"
    }, description = "The date at which this Configuration was created.")
    @SchemaAnnotations.StringSchema
    public String created();

    @SchemaAnnotations.Property(title = "Date Modified", hints = {
        "readonly",
        "hidden"
    }, description = "The date at which this Configuration was last modified.")
    @SchemaAnnotations.StringSchema
    public String modified();

    @SchemaAnnotations.Property(title = "Diagnostic Logging", description = "Enable diagnostic logging; disabled by default")
    @SchemaAnnotations.BooleanSchema
    public Boolean diagnosticLogging();

    /**
     * An order of Integer.MAX_VALUE - 1 places plugin properties after all other ordered fields,
     * but still before core properties.
     */
    @SchemaAnnotations.Property(title = "Plugin Configuration", description = "Plugin specific properties.", required = true, order = Integer.MAX_VALUE - 1)
    public T properties();

    /**
     * Integer.MAX_VALUE keeps core properties last. Nothing can be ordered after them.
     */
    @SchemaAnnotations.Property(title = "Core Properties", description = "Common behavior and performance settings.", required = false, hints = "advanced", order = Integer.MAX_VALUE)
    public CoreConfig coreProperties();

    /**
     * The older accessor of id(), which older plugins call.
     */
    default String getId() {
        return id();
    }

    /**
     * The older accessor of properties(), which older plugins call and override.
     */
    default T getProperties() {
        return properties();
    }

    /**
     * Rebuilds this config against the given schema, using this instance's own data map.
     */
    default ConnectorConfig schematize(final ObjectType schema) {
        return schematize(schema, this._data());
    }

    /**
     * The data is shallow-copied into a new HashMap, so the generated model does not share the
     * caller's map.
     */
    static ConnectorConfig schematize(final ObjectType schema, final Map<String, Object> _data) {
        return ModelGenerator.generate(ConnectorConfig.class, schema, new HashMap<>(_data));
    }

    /**
     * This is false when properties() is null, because instanceof fails on null.
     */
    default boolean supportsSecurityTrimming() {
        return properties() instanceof SecurityTrimmingConfig;
    }

    default boolean securityTrimmingIsEnabled() {
        // The && short-circuits, so the cast only runs when properties() really is a
        // SecurityTrimmingConfig.
        return supportsSecurityTrimming() && ((SecurityTrimmingConfig) properties()).securityTrimmingProperties().enableSecurityTrimming();
    }
}
