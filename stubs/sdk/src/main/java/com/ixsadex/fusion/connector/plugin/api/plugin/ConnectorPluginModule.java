// Stands in for the connector SDK: the pf4j plugin class of a connector; the host asks it for the ConnectorPlugin.
package com.ixsadex.fusion.connector.plugin.api.plugin;

import com.ixsadex.fusion.plugin.PluginMetadata;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public abstract class ConnectorPluginModule extends Plugin {

  public ConnectorPluginModule(PluginWrapper wrapper) {
    super(wrapper);
  }

  public PluginMetadata getPluginMetadata() {
    return new PluginMetadata(wrapper.getDescriptor().getPluginId(), wrapper.getDescriptor().getVersion());
  }

  public abstract ConnectorPlugin getConnectorPlugin();
}
