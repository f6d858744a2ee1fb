// Stands in for the connector SDK: a plugin class that hands the host its ConnectorPlugin without pf4j.
package com.ixsadex.fusion.connector.plugin.api.plugin;

public interface ConnectorPluginProvider {
  ConnectorPlugin get();
}
