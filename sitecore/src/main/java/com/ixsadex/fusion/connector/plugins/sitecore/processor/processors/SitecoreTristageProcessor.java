package com.ixsadex.fusion.connector.plugins.sitecore.processor.processors;

/**
 * A tristate stores "1" (yes), "0" (no) or "" (not set, left out).
 */
public class SitecoreTristageProcessor implements SitecoreFieldProcessor {
    @Override
    public Object process(String value) {
        return "1".equals(value) ? Boolean.TRUE : "0".equals(value) ? Boolean.FALSE : null;
    }
}
