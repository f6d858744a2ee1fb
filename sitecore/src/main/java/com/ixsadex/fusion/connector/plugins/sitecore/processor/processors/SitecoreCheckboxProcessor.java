package com.ixsadex.fusion.connector.plugins.sitecore.processor.processors;

/**
 * A checkbox stores "1" when checked, "" otherwise.
 */
public class SitecoreCheckboxProcessor implements SitecoreFieldProcessor {
    @Override
    public Object process(String value) {
        return "1".equals(value);
    }
}
