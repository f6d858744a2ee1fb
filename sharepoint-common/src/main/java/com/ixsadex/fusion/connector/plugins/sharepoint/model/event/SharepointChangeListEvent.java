/*
 * Holds a change event about one list: the type, token, time, site and web come from the parent
 * class, and listId names the list. The nested Builder creates an instance whose event type is
 * always LIST. equals and hashCode add listId to whatever the parent compares and hashes, so
 * events with equal parent state but different lists are unequal.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.event;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Change event for a list inside a web, adding listId to the web-level location inherited from the
 * parent.
 */
public class SharepointChangeListEvent extends SharepointChangeWebEvent {

  /**
   * Protected so subclasses can read it directly.
   */
  protected final String listId;

  public SharepointChangeListEvent(SharepointEventType eventType, SharepointChangeType changeType,
      final String changeToken, final Date time,
      final String siteId, final String webId, final String listId) {
    super(eventType, changeType, changeToken, time, siteId, webId);
    this.listId = listId;
  }

  public String getListId() {
    return listId;
  }

  public static class Builder extends SharepointChangeWebEvent.Builder {
    public String listId;

    @Override
    public SharepointChangeListEvent create() {
      // The event type is fixed to LIST here rather than read from a builder field.
      return new SharepointChangeListEvent(SharepointEventType.LIST, changeType, changeToken, time, siteId, webId, listId);
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    // instanceof also accepts subclass instances, and null fails this check.
    if (!(o instanceof SharepointChangeListEvent)) {
      return false;
    }

    final SharepointChangeListEvent that = (SharepointChangeListEvent) o;

    // The parent's equals result is folded in first, then listId is compared.
    return new EqualsBuilder()
        .appendSuper(super.equals(o))
        .append(listId, that.listId)
        .isEquals();
  }

  @Override
  public int hashCode() {
    // Built from the parent's hash plus listId, matching the fields used in equals.
    return new HashCodeBuilder(17, 37)
        .appendSuper(super.hashCode())
        .append(listId)
        .toHashCode();
  }
}
