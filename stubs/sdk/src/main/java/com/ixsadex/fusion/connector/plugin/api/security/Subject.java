// Stands in for the connector SDK: the user a security filter is built for.
package com.ixsadex.fusion.connector.plugin.api.security;

public class Subject {
  private final String principal;

  public Subject(String principal) {
    this.principal = principal;
  }

  public String getPrincipal() {
    return principal;
  }
}
