/*
 * Hands out a new Guava ImmutableMap builder for string key/value pairs on each call.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.client;

import com.google.common.collect.ImmutableMap;

public class SitecoreParamBuilder {
  public static ImmutableMap.Builder<String, String> builder() {
    return new ImmutableMap.Builder<>();
  }
}
