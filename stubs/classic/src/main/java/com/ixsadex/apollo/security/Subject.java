// Stands in for the search platform's security: the user a request is made for.
package com.ixsadex.apollo.security;

public class Subject {

  private final String principal;

  public Subject(String principal) {
    this.principal = principal;
  }

  public String getPrincipal() {
    return principal;
  }
}
