/*
 * Change event for a web inside a site, adding webId on top of the site event; its builder
 * inherits siteId and the base fields and always stamps the WEB event type. Equality chains
 * through the site and base classes, so it compares change type, site id and web id.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.event;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SharepointChangeWebEvent extends SharepointChangeSiteEvent {

  protected final String webId;

  public SharepointChangeWebEvent(SharepointEventType eventType, SharepointChangeType changeType,
      final String changeToken, final Date time,
      final String siteId, final String webId) {
    super(eventType, changeType, changeToken, time, siteId);
    this.webId = webId;
  }

  public String getWebId() {
    return webId;
  }

  /**
   * Set siteId and webId as well as the base fields before create(); any left unset become null.
   */
  public static class Builder extends SharepointChangeSiteEvent.Builder {
    public String webId;

    @Override
    public SharepointChangeWebEvent create() {
      return new SharepointChangeWebEvent(SharepointEventType.WEB, changeType, changeToken, time, siteId, webId);
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof SharepointChangeWebEvent)) {
      return false;
    }

    final SharepointChangeWebEvent that = (SharepointChangeWebEvent) o;

    return new EqualsBuilder()
        .appendSuper(super.equals(o))
        .append(webId, that.webId)
        .isEquals();
  }

  /**
   * Covers the same three values as equals: the site event's hash of change type and site id,
   * followed by webId.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .appendSuper(super.hashCode())
        .append(webId)
        .toHashCode();
  }
}
