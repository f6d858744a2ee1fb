// Stands in for the connector SDK (older form): the base of a phase-based fetcher's plugin properties.
package com.ixsadex.fusion.connector.plugin.api.config;

public interface FetcherProperties extends ConnectorPluginProperties {
}
