// Stands in for the connector SDK (older form): what a host hands to a phase-based fetcher's start.
package com.ixsadex.fusion.connector.plugin.api.fetcher.context;

public interface StartContext {
}
