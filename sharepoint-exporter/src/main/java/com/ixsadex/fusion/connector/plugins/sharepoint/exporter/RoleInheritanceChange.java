/*
 * Records one object's role-inheritance change: its id, whether it has unique role assignments, a
 * timestamp, the new parent it inherits roles from, its object type and its site collection. It is
 * Serializable and keeps the parent as a nullable String, converting to and from Optional at the
 * constructor, getter and setter, since Optional itself is not Serializable. Sorting follows the
 * same order as RolesUpdate. The site collection takes part in neither equality nor hashing.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.io.Serializable;
import java.util.Optional;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;

public class RoleInheritanceChange implements Comparable<RoleInheritanceChange>, Serializable {
  String uniqueId;
  boolean uniqueRoleAssignments;
  // Timestamp
  Long timestamp;
  // new parent identity
  String inheritsRolesFrom;
  SharepointObjectType type;
  // site collection object id
  String siteCollectionObjectIdentity;

  public RoleInheritanceChange(String uniqueId,
                               boolean uniqueRoleAssignments,
                               Optional<String> inheritsRolesFrom,
                               Long timestamp,
                               SharepointObjectType type, String siteCollectionObjectIdentity) {
    this.uniqueId = uniqueId;
    // An empty Optional is stored as null; passing a null Optional throws NullPointerException.
    this.inheritsRolesFrom = inheritsRolesFrom.orElse(null);
    this.uniqueRoleAssignments = uniqueRoleAssignments;
    this.timestamp = timestamp;
    this.type = type;
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public void setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
  }

  public Optional<String> getInheritsRolesFrom() {
    // Rebuilds the Optional on each call, so callers never see the stored null.
    return inheritsRolesFrom == null ? Optional.empty() : Optional.of(inheritsRolesFrom);
  }

  public void setInheritsRolesFrom(Optional<String> inheritsRolesFrom) {
    this.inheritsRolesFrom = inheritsRolesFrom.orElse(null);
  }

  public boolean isUniqueRoleAssignments() {
    return uniqueRoleAssignments;
  }

  public void setUniqueRoleAssignments(boolean uniqueRoleAssignments) {
    this.uniqueRoleAssignments = uniqueRoleAssignments;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  public SharepointObjectType getType() {
    return type;
  }

  public void setType(SharepointObjectType type) {
    this.type = type;
  }

  public String getSiteCollectionObjectIdentity() {
    return siteCollectionObjectIdentity;
  }

  /**
   * Unlike the other setters it returns this, so the site collection can be set in a chain after
   * construction.
   */
  public RoleInheritanceChange setSiteCollectionObjectIdentity(String siteCollectionObjectIdentity) {
    this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    return this;
  }

  @Override
  public int compareTo(@NotNull RoleInheritanceChange o) {
    // Orders by type, then timestamp, then uniqueId, then puts true uniqueRoleAssignments before
    // false; inheritsRolesFrom and the site collection are ignored. Example: two changes of the
    // same type at timestamps 5 and 9 sort the 5 one first; if type, timestamp and id tie, the one
    // with unique assignments comes first.
    return ComparisonChain.start()
        .compare(this.type, o.type)
        .compare(this.timestamp, o.timestamp)
        .compare(this.uniqueId, o.uniqueId)
        .compareTrueFirst(this.uniqueRoleAssignments, o.uniqueRoleAssignments)
        .result();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // getClass() rather than instanceof means a subclass instance never equals a plain
    // RoleInheritanceChange.
    if (o == null || getClass() != o.getClass()) return false;
    RoleInheritanceChange that = (RoleInheritanceChange) o;
    // siteCollectionObjectIdentity is left out, so the same change recorded under two site
    // collections counts as equal.
    return new EqualsBuilder()
        .append(uniqueRoleAssignments, that.uniqueRoleAssignments)
        .append(uniqueId, that.uniqueId)
        .append(timestamp, that.timestamp)
        .append(inheritsRolesFrom, that.inheritsRolesFrom)
        .append(type, that.type)
        .isEquals();
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals, so equal changes always produce the same hash.
    return new HashCodeBuilder(17, 37)
        .append(uniqueId)
        .append(uniqueRoleAssignments)
        .append(timestamp)
        .append(inheritsRolesFrom)
        .append(type)
        .toHashCode();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("uniqueId", uniqueId)
        .add("uniqueRoleAssignments", uniqueRoleAssignments)
        .add("timestamp", timestamp)
        .add("inheritsRolesFrom", inheritsRolesFrom)
        .add("type", type)
        .add("siteCollectionObjectIdentity", siteCollectionObjectIdentity)
        .toString();
  }
}
