// Stands in for the connector SDK: the type of a connector config's plugin properties (ConnectorConfig.properties()).
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;

public interface ConnectorPluginProperties extends Model {
}
