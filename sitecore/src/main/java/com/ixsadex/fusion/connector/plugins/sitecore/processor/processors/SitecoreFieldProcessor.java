package com.ixsadex.fusion.connector.plugins.sitecore.processor.processors;

/**
 * Converts the raw value of one field type into the value to index.
 */
public interface SitecoreFieldProcessor {
    /**
     * The value to index, or null to leave the field out.
     */
    Object process(String value);
}
