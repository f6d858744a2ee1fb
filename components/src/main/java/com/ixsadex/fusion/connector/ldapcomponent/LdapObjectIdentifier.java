package com.ixsadex.fusion.connector.ldapcomponent;

import java.util.Objects;

/**
 * An identifier for an LdapObject (e.g. a user or group), made of its netbios domain,
 * samaccountname, DN and UPN, any of which may be absent.
 */
public class LdapObjectIdentifier {
  private String netbiosDomain;
  private String samAccountName;
  private String dn;
  private String upn;

  /**
   * Creates an instance, which contains the user's netbios domain, his samaccountname, his DN and his UPN.
   *
   * @param netbiosDomain An Active Directory NetBIOS domain. Optional.
   * @param samAccountName An Active Directory SamAccountName. Optional.
   * @param dn An LDAP distinguished name, e.g. CN=user,DC=example,DC=com. Optional.
   * @param upn An Active Directory User Principal Name. Optional.
   */
  public LdapObjectIdentifier(String netbiosDomain, String samAccountName, String dn, String upn) {
    this.netbiosDomain = netbiosDomain;
    this.samAccountName = samAccountName;
    this.dn = dn;
    this.upn = upn;
  }

  public static LdapObjectIdentifier createFromDomainSam(String netbiosDomain, String samAccountName) {
    return new LdapObjectIdentifier(netbiosDomain, samAccountName, null, null);
  }

  public static LdapObjectIdentifier createFromDomainDn(String netbiosDomain, String dn) {
    return new LdapObjectIdentifier(netbiosDomain, null, dn, null);
  }

  /**
   * Expects "DOMAIN\sam". The regex is escaped twice: once for Java and once for the regex. For
   * example, "CORP\jdoe" gives domain CORP and sam jdoe. Input with no backslash, or ending in
   * one, throws ArrayIndexOutOfBoundsException because split drops the trailing empty part. Any
   * text after a second backslash is dropped. Null input throws NullPointerException.
   */
  public static LdapObjectIdentifier createFromDomainSamString(String netbiosDomainBackslashSamAccountName) {
    String netbiosDomain = netbiosDomainBackslashSamAccountName.split("\\\\")[0];
    String samAccountName = netbiosDomainBackslashSamAccountName.split("\\\\")[1];
    return new LdapObjectIdentifier(netbiosDomain, samAccountName, null, null);
  }

  public static LdapObjectIdentifier createFromDn(String dn) {
    return new LdapObjectIdentifier(null, null, dn, null);
  }

  public String getNetbiosDomain() {
    return netbiosDomain;
  }

  /**
   * Setters mutate this object. equals and hashCode depend on all four fields, so changing a field
   * after the instance is put in a set or map breaks lookups.
   */
  public LdapObjectIdentifier setNetbiosDomain(String netbiosDomain) {
    this.netbiosDomain = netbiosDomain;
    return this;
  }

  public String getSamAccountName() {
    return samAccountName;
  }

  public LdapObjectIdentifier setSamAccountName(String samAccountName) {
    this.samAccountName = samAccountName;
    return this;
  }

  public String getDn() {
    return dn;
  }

  public LdapObjectIdentifier setDn(String dn) {
    this.dn = dn;
    return this;
  }

  public String getUpn() {
    return upn;
  }

  public LdapObjectIdentifier setUpn(String upn) {
    this.upn = upn;
    return this;
  }

  /**
   * All four fields must match. Identifiers for the same entry built from different parts, such as
   * domain+sam versus domain+dn, are not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LdapObjectIdentifier that = (LdapObjectIdentifier) o;
    return Objects.equals(netbiosDomain, that.netbiosDomain) &&
        Objects.equals(samAccountName, that.samAccountName) &&
        Objects.equals(dn, that.dn) &&
        Objects.equals(upn, that.upn);
  }

  @Override
  public int hashCode() {
    return Objects.hash(netbiosDomain, samAccountName, dn, upn);
  }

  @Override
  public String toString() {
    return "LdapObjectIdentifier{" +
        "netbiosDomain='" + netbiosDomain + '\'' +
        ", samAccountName='" + samAccountName + '\'' +
        ", dn='" + dn + '\'' +
        ", upn='" + upn + '\'' +
        '}';
  }
}
