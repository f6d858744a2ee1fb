/*
 * Supplies new ImmutableMap builders for the fetcher's field and metadata maps.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.fetcher;

import com.google.common.collect.ImmutableMap;

public class SitecoreMapBuilder {
    public static ImmutableMap.Builder<String, Object> builder() {
        return new ImmutableMap.Builder<>();
    }
}
