/*
 * Change event for a single list item, adding an item id to the site, web and list ids held by its
 * parent chain; its builder inherits those id fields and always stamps the ITEM event type. It
 * overrides toString to print all four ids and extends the parent's equals and hashCode with the
 * item id.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.event;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SharepointChangeListItemEvent extends SharepointChangeListEvent {

  protected final Integer itemId;

  public SharepointChangeListItemEvent(SharepointEventType eventType, SharepointChangeType changeType,
      final String changeToken, final Date time,
      final String siteId, final String webId, final String listId, final Integer itemId) {
    super(eventType, changeType, changeToken, time, siteId, webId, listId);
    this.itemId = itemId;
  }

  public Integer getItemId() {
    return itemId;
  }

  /**
   * Inherits the public siteId, webId and listId fields along with changeType, changeToken and
   * time; any not set before create() reach the event as null.
   */
  public static class Builder extends SharepointChangeListEvent.Builder {
    public Integer itemId;

    @Override
    public SharepointChangeListItemEvent create() {
      return new SharepointChangeListItemEvent(SharepointEventType.ITEM, changeType, changeToken, time, siteId, webId,
          listId, itemId);
    }
  }

  /**
   * The text begins with the base class label and leaves out time, so two item events that differ
   * only in time print identically.
   */
  @Override
  public String toString() {
    return "SharepointChangeEvent{" +
        "eventType=" + eventType +
        ", changeType=" + changeType +
        ", changeToken='" + changeToken + '\'' +
        ", siteId=" + siteId +
        ", webId=" + webId +
        ", listId=" + listId +
        ", itemId=" + itemId +
        '}';
  }

  /**
   * Adds itemId to whatever the parent's equals compares; any object that is not an item event
   * returns false.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof SharepointChangeListItemEvent)) {
      return false;
    }

    final SharepointChangeListItemEvent that = (SharepointChangeListItemEvent) o;

    return new EqualsBuilder()
        .appendSuper(super.equals(o))
        .append(itemId, that.itemId)
        .isEquals();
  }

  /**
   * Extends the parent hash with itemId, so objects equal under equals above also hash alike.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .appendSuper(super.hashCode())
        .append(itemId)
        .toHashCode();
  }
}
