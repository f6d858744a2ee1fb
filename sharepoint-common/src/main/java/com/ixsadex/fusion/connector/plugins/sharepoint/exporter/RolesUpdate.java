/*
 * Carries one object's role-inheritance state: its GUID, whether it has unique roles, the parent
 * it inherited roles from before and after the change, a timestamp and its object type. Only
 * getters are public, but the package-private fields can still be assigned by code in the same
 * package. Instances sort by type, then timestamp, then GUID, while equality and hashing cover all
 * six fields.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.google.common.collect.ComparisonChain;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.Optional;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;

public class RolesUpdate implements Comparable<RolesUpdate> {
  String objectGuid;
  boolean uniqueRoles;
  Optional<String> previousInheritsRolesFrom;
  Optional<String> inheritsRolesFrom;
  Long timestamp;
  SharepointObjectType type;

  public RolesUpdate(String objectGuid, boolean uniqueRoles, Optional<String> previousInheritsRolesFrom,
                     Optional<String> inheritsRolesFrom, Long timestamp, SharepointObjectType type) {
    this.objectGuid = objectGuid;
    this.uniqueRoles = uniqueRoles;
    this.previousInheritsRolesFrom = previousInheritsRolesFrom;
    this.inheritsRolesFrom = inheritsRolesFrom;
    this.timestamp = timestamp;
    this.type = type;
  }

  public String getObjectGuid() {
    return objectGuid;
  }

  public boolean isUniqueRoles() {
    return uniqueRoles;
  }

  public Optional<String> getInheritsRolesFrom() {
    return inheritsRolesFrom;
  }

  public Optional<String> getPreviousInheritsRolesFrom() {
    return previousInheritsRolesFrom;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public SharepointObjectType getType() {
    return type;
  }

  /**
   * Orders by type, then timestamp, then GUID, then puts uniqueRoles true before false; the two
   * inheritance fields take no part. Example: same type with timestamps 100 and 200 gives a
   * negative result for the 100 one; same type, timestamp and GUID with uniqueRoles true against
   * false gives a negative result for the true one. A null type throws NullPointerException, and
   * so does a null timestamp when the types tie.
   */
  @Override
  public int compareTo(@NotNull RolesUpdate o) {
    return ComparisonChain.start()
        .compare(this.type, o.type)
        .compare(this.timestamp, o.timestamp)
        .compare(this.objectGuid, o.objectGuid)
        .compareTrueFirst(this.uniqueRoles, o.uniqueRoles)
        .result();
  }

  /**
   * Compares all six fields, so two updates that compareTo ranks as 0 are still unequal when their
   * inheritance parents differ; instanceof lets subclass instances match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else {
      return !(o instanceof RolesUpdate) ? false : (new EqualsBuilder())
          .append(this.uniqueRoles, ((RolesUpdate)o).uniqueRoles)
          .append(this.objectGuid, ((RolesUpdate)o).objectGuid)
          .append(this.inheritsRolesFrom, ((RolesUpdate)o).inheritsRolesFrom)
          .append(this.previousInheritsRolesFrom, ((RolesUpdate)o).previousInheritsRolesFrom)
          .append(this.timestamp, ((RolesUpdate)o).timestamp)
          .append(this.type, ((RolesUpdate)o).type)
          .isEquals();
    }
  }

  /**
   * Hashes the same six fields as equals, so equal updates always produce the same hash.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .append(this.objectGuid)
        .append(this.uniqueRoles)
        .append(this.inheritsRolesFrom)
        .append(this.previousInheritsRolesFrom)
        .append(this.timestamp)
        .append(this.type)
        .toHashCode();
  }

  @Override
  public String toString() {
    return "RolesUpdate{" +
        "objectGuid='" + objectGuid + '\'' +
        ", uniqueRoles=" + uniqueRoles +
        ", inheritsRolesFrom=" + inheritsRolesFrom +
        ", previousInheritsRolesFrom=" + previousInheritsRolesFrom +
        ", timestamp=" + timestamp +
        ", type=" + type +
        '}';
  }
}
