/*
 * Mutable value object for one directory entry: an identifier, the DN sets it belongs to and
 * contains, its object classes, a deleted flag, a raw change timestamp and a SID. Every setter
 * returns the same instance, so an entry is built by chaining, e.g.
 * LdapObject.instance().setSid(s).setDeleted(false). All fields start null. Getters hand back the
 * stored Set itself rather than a copy, so changes made through a returned set are seen by every
 * holder of this object.
 */
package com.ixsadex.fusion.connector.ldapcomponent;

import java.util.Set;

public class LdapObject {
  ///////////////////////////////////////////////////////////////////////////////////////////
  // STATIC
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static LdapObject instance() {
    return new LdapObject();
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  // INSTANCE
  ///////////////////////////////////////////////////////////////////////////////////////////

  private LdapObjectIdentifier ldapObjectIdentifier;
  private Set<String> memberOf;
  private Set<String> members;
  private Set<String> objectClasses;
  /**
   * Boxed, so an entry whose deleted state was never set reads as null, which is distinct from
   * false.
   */
  private Boolean isDeleted;
  /**
   * Kept as the unparsed attribute string; no conversion to a date or time happens here.
   */
  private String whenChanged;
  private String sid;

  public LdapObjectIdentifier getLdapObjectIdentifier() {
    return ldapObjectIdentifier;
  }

  public LdapObject setLdapObjectIdentifier(LdapObjectIdentifier ldapObjectIdentifier) {
    this.ldapObjectIdentifier = ldapObjectIdentifier;
    return this;
  }

  public Set<String> getMemberOf() {
    return memberOf;
  }

  public LdapObject setMemberOf(Set<String> memberOf) {
    this.memberOf = memberOf;
    return this;
  }

  public Boolean getDeleted() {
    return isDeleted;
  }

  public LdapObject setDeleted(Boolean deleted) {
    isDeleted = deleted;
    return this;
  }

  public Set<String> getObjectClasses() {
    return objectClasses;
  }

  public LdapObject setObjectClasses(Set<String> objectClasses) {
    this.objectClasses = objectClasses;
    return this;
  }

  public Set<String> getMembers() {
    return members;
  }

  public LdapObject setMembers(Set<String> members) {
    this.members = members;
    return this;
  }

  public String getWhenChanged() {
    return whenChanged;
  }

  public LdapObject setWhenChanged(String whenChanged) {
    this.whenChanged = whenChanged;
    return this;
  }

  public String getSid() {
    return sid;
  }

  public LdapObject setSid(String sid) {
    this.sid = sid;
    return this;
  }

  @Override
  public String toString() {
    return "LdapObject{" +
        "ldapObjectIdentifier=" + ldapObjectIdentifier +
        ", memberOf=" + memberOf +
        ", members=" + members +
        ", objectClasses=" + objectClasses +
        ", isDeleted=" + isDeleted +
        ", whenChanged='" + whenChanged + '\'' +
        ", sid='" + sid + '\'' +
        '}';
  }
}
