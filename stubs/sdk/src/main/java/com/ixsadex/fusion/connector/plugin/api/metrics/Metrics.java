// Stands in for the connector SDK (older form): the metrics a host hands to a fetcher; the plugins here record none.
package com.ixsadex.fusion.connector.plugin.api.metrics;

public class Metrics {
}
