// Stands in for the connector SDK (older form): what a host hands to a phase-based fetcher's stop.
package com.ixsadex.fusion.connector.plugin.api.fetcher.context;

public interface StopContext {
}
