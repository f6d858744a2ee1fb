package com.ixsadex.fusion.connector.plugins.sitecore.processor.processors;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Reference fields hold item ids as "{ID}|{ID}"; they are indexed as a list of lower-cased ids without braces,
 * the form the fetcher uses for item ids.
 */
public class SitecoreIDProcessor implements SitecoreFieldProcessor {
    @Override
    public Object process(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        return Arrays.stream(value.split("\\|"))
                .map(id -> id.replaceAll("[{}\\s]", "").toLowerCase())
                .filter(id -> !id.isEmpty())
                .collect(Collectors.toList());
    }
}
