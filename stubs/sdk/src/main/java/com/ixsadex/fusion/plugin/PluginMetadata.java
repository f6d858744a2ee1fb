// Stands in for the connector SDK: what the host knows of a loaded plugin, from its descriptor.
package com.ixsadex.fusion.plugin;

public class PluginMetadata {
  private final String id;
  private final String version;

  public PluginMetadata(String id, String version) {
    this.id = id;
    this.version = version;
  }

  @Override
  public String toString() {
    return id + " " + version;
  }
}
