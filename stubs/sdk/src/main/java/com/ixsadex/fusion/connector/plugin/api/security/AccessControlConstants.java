// Stands in for the connector SDK: what the host does with an emitted access-control item.
package com.ixsadex.fusion.connector.plugin.api.security;

public final class AccessControlConstants {

  private AccessControlConstants() {
  }

  public enum AccessControlStoreOperation {
    ADD_OR_REPLACE, DELETE
  }
}
