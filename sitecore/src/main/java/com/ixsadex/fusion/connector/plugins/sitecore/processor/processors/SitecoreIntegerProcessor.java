package com.ixsadex.fusion.connector.plugins.sitecore.processor.processors;

import com.google.common.base.Strings;

/**
 * An integer field; an empty value is left out and one that is no integer is kept as it is.
 */
public class SitecoreIntegerProcessor implements SitecoreFieldProcessor {
    @Override
    public Object process(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
