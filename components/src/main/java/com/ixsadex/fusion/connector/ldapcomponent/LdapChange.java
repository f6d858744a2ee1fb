/*
 * An immutable pairing of one LdapChangeType with the LdapObject it affects. Both fields are final
 * and set only by the constructor. Neither is checked, so either may be null.
 */
package com.ixsadex.fusion.connector.ldapcomponent;

public class LdapChange {
  private final LdapChangeType ldapChangeType;
  private final LdapObject ldapObject;

  public LdapChange(LdapChangeType ldapChangeType, LdapObject ldapObject) {
    this.ldapChangeType = ldapChangeType;
    this.ldapObject = ldapObject;
  }

  public LdapChangeType getLdapChangeType() {
    return ldapChangeType;
  }

  public LdapObject getLdapObject() {
    return ldapObject;
  }

  @Override
  public String toString() {
    return "LdapChange{" +
        "ldapChangeType=" + ldapChangeType +
        ", ldapObject=" + ldapObject +
        '}';
  }
}
