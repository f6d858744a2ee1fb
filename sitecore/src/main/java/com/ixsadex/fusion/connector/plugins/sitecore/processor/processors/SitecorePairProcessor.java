/*
 * Turns a URL-encoded name-value list into an insertion-ordered map of decoded names and values,
 * or null when the value is null or empty.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.processor.processors;

import com.google.common.base.Strings;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Name-value lists are stored URL-encoded, "name1=value1&name2=value2"; they are indexed as a map in that order.
 */
public class SitecorePairProcessor implements SitecoreFieldProcessor {
    @Override
    public Object process(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : value.split("&")) {
            // Limit 2 keeps later '=' in the value, so "a=b=c" gives a → "b=c"; a pair without '='
            // maps to "", and a repeated name keeps its first place but takes the last value.
            String[] nameValue = pair.split("=", 2);
            pairs.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return pairs;
    }
}
