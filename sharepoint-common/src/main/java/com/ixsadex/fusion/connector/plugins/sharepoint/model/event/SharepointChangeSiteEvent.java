/*
 * Change event scoped to a site id; its builder always stamps the SITE event type. siteId is
 * protected so subclasses, such as the web event, can read it directly, and the web event's
 * builder extends this builder.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.event;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SharepointChangeSiteEvent extends SharepointChangeEvent {

  protected final String siteId;

  public SharepointChangeSiteEvent(SharepointEventType eventType, SharepointChangeType changeType,
      final String changeToken, final Date time, final String siteId) {
    super(eventType, changeType, changeToken, time);
    this.siteId = siteId;
  }

  public String getSiteId() {
    return siteId;
  }

  /**
   * Besides building site events, serves as the parent of the web event builder, which inherits
   * siteId from here.
   */
  public static class Builder extends SharepointChangeEvent.Builder {
    public String siteId;

    @Override
    public SharepointChangeSiteEvent create() {
      return new SharepointChangeSiteEvent(SharepointEventType.SITE, changeType, changeToken, time, siteId);
    }
  }

  /**
   * Equal when both the change type and siteId match; the event's token and time play no part.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof SharepointChangeSiteEvent)) {
      return false;
    }

    final SharepointChangeSiteEvent that = (SharepointChangeSiteEvent) o;

    return new EqualsBuilder()
        .appendSuper(super.equals(o))
        .append(siteId, that.siteId)
        .isEquals();
  }

  /**
   * Extends the parent hash with siteId, keeping it in step with equals.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .appendSuper(super.hashCode())
        .append(siteId)
        .toHashCode();
  }
}
