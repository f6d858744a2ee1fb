/*
 * Value key made of a site object identity, a list GUID and a list item GUID, compared field by
 * field so it works in hash maps and sets. Any of the three may be null, and two nulls in the same
 * position count as equal. The setters change fields that hashCode uses, so a key must not be
 * modified while it is in a hash-based collection.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ContentDeletionKey {
  String siteObjectIdentity;
  String listGuid;
  String listItemGuid;

  public ContentDeletionKey(String siteObjectIdentity, String listGuid, String listItemGuid) {
    this.siteObjectIdentity = siteObjectIdentity;
    this.listGuid = listGuid;
    this.listItemGuid = listItemGuid;
  }

  public String getSiteObjectIdentity() {
    return siteObjectIdentity;
  }

  public ContentDeletionKey setSiteObjectIdentity(String siteObjectIdentity) {
    this.siteObjectIdentity = siteObjectIdentity;
    return this;
  }

  public String getListGuid() {
    return listGuid;
  }

  public ContentDeletionKey setListGuid(String listGuid) {
    this.listGuid = listGuid;
    return this;
  }

  public String getListItemGuid() {
    return listItemGuid;
  }

  public ContentDeletionKey setListItemGuid(String listItemGuid) {
    this.listItemGuid = listItemGuid;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    // The instanceof check returns false for null and lets subclass instances compare equal.
    if (!(o instanceof ContentDeletionKey)) return false;

    ContentDeletionKey that = (ContentDeletionKey) o;

    return new EqualsBuilder()
            .append(siteObjectIdentity, that.siteObjectIdentity)
            .append(listGuid, that.listGuid)
            .append(listItemGuid, that.listItemGuid)
            .isEquals();
  }

  @Override
  public int hashCode() {
    // HashCodeBuilder requires odd numbers for its seed and multiplier, here 17 and 37. It uses
    // the same three fields as equals, so equal keys give equal hashes.
    return new HashCodeBuilder(17, 37)
            .append(siteObjectIdentity)
            .append(listGuid)
            .append(listItemGuid)
            .toHashCode();
  }
}
