package com.ixsadex.fusion.connector.plugins.sitecore.processor.processors;

import com.google.common.base.Strings;

/**
 * A decimal number field; an empty value is left out and one that is no number is kept as it is.
 */
public class SitecoreNumberProcessor implements SitecoreFieldProcessor {
    @Override
    public Object process(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
