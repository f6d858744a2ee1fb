/*
 * Change event for a user, identified by a site id and a user id, with a builder that always
 * stamps the USER event type. It keeps the parent's equals, hashCode and toString, so two user
 * events are equal whenever their change types match, whatever their ids, and the ids do not
 * appear in the printed form.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.event;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;

import java.util.Date;

public class SharepointChangeUserEvent extends SharepointChangeEvent {

  private final String siteId;
  private final Integer userId;

  public SharepointChangeUserEvent(SharepointEventType eventType, SharepointChangeType changeType,
      final String changeToken, final Date time,
      final String siteId, final Integer userId) {
    super(eventType, changeType, changeToken, time);
    this.siteId = siteId;
    this.userId = userId;
  }

  public String getSiteId() {
    return siteId;
  }

  public Integer getUserId() {
    return userId;
  }

  /**
   * Public fields are read when create() runs; any left unset become null in the event.
   */
  public static class Builder extends SharepointChangeEvent.Builder {

    public String siteId;
    public Integer userId;

    @Override
    public SharepointChangeUserEvent create() {
      return new SharepointChangeUserEvent(SharepointEventType.USER, changeType, changeToken, time, siteId, userId);
    }
  }
}
