package com.ixsadex.fusion.connector.plugins.sitecore.processor;

import java.util.Map;

/**
 * Turns one item into the fields of its document.
 */
public interface SitecoreItemProcessor {
    Map<String, Object> process();
}
