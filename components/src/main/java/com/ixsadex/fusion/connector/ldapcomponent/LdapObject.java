/*
 * Holds one directory entry as a mutable bean. It carries an LdapObjectIdentifier, membership sets
 * in both directions, object classes, extra attribute values keyed by name, a deletion flag, a
 * whenChanged string and a SID. Each setter returns this, so an object is built by chaining calls
 * from instance(). Every field starts out null. Setters store the given collections as they are,
 * so the caller and this object share the same instances.
 */
package com.ixsadex.fusion.connector.ldapcomponent;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that represents LDAP object with core AD attributes plus some additional fields
 * that are useful for fetching users and groups.
 */
public class LdapObject {
  private LdapObjectIdentifier ldapObjectIdentifier;

  private Set<String> memberOf;
  private Set<String> members;
  private Set<String> objectClasses;
  /**
   * Maps each attribute name to a list, so every value of a multi-valued attribute is kept.
   */
  private Map<String, List<String>> additionalAttributes;

  /**
   * Boxed Boolean, so it stays null until set; unboxing the result of getDeleted() into a boolean
   * then throws NullPointerException.
   */
  private Boolean isDeleted;
  private String whenChanged;
  private String sid;

  public static LdapObject instance() {
    return new LdapObject();
  }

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

  public Map<String, List<String>> getAdditionalAttributes() {
    return additionalAttributes;
  }

  public LdapObject setAdditionalAttributes(Map<String, List<String>> additionalAttributes) {
    this.additionalAttributes = additionalAttributes;
    return this;
  }

  @Override
  public String toString() {
    // Guava's toStringHelper prints every field, nulls included, because omitNullValues is not
    // called.
    return MoreObjects.toStringHelper(this)
        .add("ldapObjectIdentifier", ldapObjectIdentifier)
        .add("memberOf", memberOf)
        .add("members", members)
        .add("objectClasses", objectClasses)
        .add("additionalAttributes", additionalAttributes)
        .add("isDeleted", isDeleted)
        .add("whenChanged", whenChanged)
        .add("sid", sid)
        .toString();
  }
}
