// Stands in for the connector SDK: where the host keeps a connector's access-control items.
package com.ixsadex.fusion.connector.plugin.api.security;

public interface AccessControlInfo {
  String getCollection();
}
