/*
 * Kinds of indexed documents; each constant's label, returned by toString, is the type_s value
 * written to and queried in Solr.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

public enum LdapTypeEnum {
  LDAP_GROUP("ldapGroup"),
  USER("user"),
  USER_DN("user-dn"),
  LDAP_GROUP_DN("ldapGroup-dn"),
  LDAP_GROUP_SID("ldapGroup-sid"),
  USER_SID("user-sid"),
  USER_UPN("user-upn"),
  AZURE_GROUP("azureGroup");

  public final String label;

  private LdapTypeEnum(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
