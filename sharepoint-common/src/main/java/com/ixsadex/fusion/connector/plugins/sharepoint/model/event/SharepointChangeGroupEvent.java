/*
 * Change event for a group, identified by a site id and a group id; its builder always stamps the
 * GROUP event type. toString is inherited, so the printed form shows neither id.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.event;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SharepointChangeGroupEvent extends SharepointChangeEvent {

  private final String siteId;
  private final Integer groupId;

  public SharepointChangeGroupEvent(SharepointEventType eventType, SharepointChangeType changeType,
      final String changeToken, final Date time,
      final String siteId, final Integer groupId) {
    super(eventType, changeType, changeToken, time);
    this.siteId = siteId;
    this.groupId = groupId;
  }

  public String getSiteId() {
    return siteId;
  }

  public Integer getGroupId() {
    return groupId;
  }

  /**
   * Set changeType, changeToken, time, siteId and groupId on the public fields before create();
   * any left unset are passed to the event as null.
   */
  public static class Builder extends SharepointChangeEvent.Builder {
    public String siteId;
    public Integer groupId;

    @Override
    public SharepointChangeGroupEvent create() {
      return new SharepointChangeGroupEvent(SharepointEventType.GROUP, changeType, changeToken, time, siteId, groupId);
    }
  }

  /**
   * Compares changeType through the parent, then siteId and groupId, so two group events with the
   * same change type but different groups are not equal.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof SharepointChangeGroupEvent)) {
      return false;
    }

    final SharepointChangeGroupEvent that = (SharepointChangeGroupEvent) o;

    return new EqualsBuilder()
        .appendSuper(super.equals(o))
        .append(siteId, that.siteId)
        .append(groupId, that.groupId)
        .isEquals();
  }

  /**
   * Folds in the parent hash first, then siteId and groupId, the same fields equals uses; with all
   * three null this gives ((17 * 37 + 629) * 37) * 37 = 1722202.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .appendSuper(super.hashCode())
        .append(siteId)
        .append(groupId)
        .toHashCode();
  }
}
