// Stands in for the connector SDK (older form): marks a config whose plugin crawls again incrementally.
package com.ixsadex.fusion.connector.plugin.api.config;

public interface RecrawlConfig {
}
