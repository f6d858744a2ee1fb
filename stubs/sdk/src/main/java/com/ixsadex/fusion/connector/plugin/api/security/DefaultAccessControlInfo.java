// Stands in for the connector SDK: the access-control items are kept in the host's "acl" collection.
package com.ixsadex.fusion.connector.plugin.api.security;

import javax.inject.Inject;

public class DefaultAccessControlInfo implements AccessControlInfo {

  @Inject
  public DefaultAccessControlInfo() {
  }

  @Override
  public String getCollection() {
    return "acl";
  }
}
