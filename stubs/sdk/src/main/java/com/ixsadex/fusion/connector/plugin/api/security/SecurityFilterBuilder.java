// Stands in for the connector SDK: builds a filter that lets a user see the documents whose ACLs reach, through the access-control
// graph (inbound to outbound links), an item the user's access-control item leads to.
package com.ixsadex.fusion.connector.plugin.api.security;

import javax.inject.Inject;

public class SecurityFilterBuilder {

  @Inject
  public SecurityFilterBuilder() {
  }

  public Built withAccessControl(String accessControlId) {
    return () -> new SecurityFilter(query(accessControlId));
  }

  public SecurityFilter denyAll() {
    return new SecurityFilter("-*:*");
  }

  protected String query(String accessControlId) {
    return "{!graph from=inbound_ss to=outbound_ss}id:\"" + accessControlId.replace("\"", "\\\"") + "\"";
  }

  public interface Built {
    SecurityFilter build();
  }
}
