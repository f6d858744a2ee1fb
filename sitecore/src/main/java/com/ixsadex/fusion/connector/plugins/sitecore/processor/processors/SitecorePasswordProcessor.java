/*
 * Keeps every password out of the index: any value, null included, gives null.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.processor.processors;

/**
 * Passwords are never indexed.
 */
public class SitecorePasswordProcessor implements SitecoreFieldProcessor {
    @Override
    public Object process(String value) {
        return null;
    }
}
