package com.ixsadex.fusion.connector.plugins.sitecore.processor.processors;

/**
 * Text-like fields: the value as it is.
 */
public class SitecoreDefaultProcessor implements SitecoreFieldProcessor {
    @Override
    public Object process(String value) {
        return value;
    }
}
