// Stands in for the connector SDK: a security filter over the access-control graph held in another collection, joined to the
// documents by their _lw_acl_ss field.
package com.ixsadex.fusion.connector.plugin.api.security;

import javax.inject.Inject;

public class GraphJoinSecurityFilterBuilder extends SecurityFilterBuilder {
  private final AccessControlInfo accessControlInfo;

  @Inject
  public GraphJoinSecurityFilterBuilder(AccessControlInfo accessControlInfo) {
    this.accessControlInfo = accessControlInfo;
  }

  @Override
  protected String query(String accessControlId) {
    return "{!join from=id to=_lw_acl_ss fromIndex=" + accessControlInfo.getCollection() + "}" + super.query(accessControlId);
  }
}
