/*
 * Base change event carrying the event kind, the change kind, the change token and a timestamp.
 * Subclasses add identifiers for the affected object; their nested builders fill public fields and
 * call create(), which fixes the event kind for each subclass. Equality and hashing here look only
 * at the change kind.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.event;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SharepointChangeEvent {

  protected final SharepointEventType eventType;
  protected final SharepointChangeType changeType;
  protected final String changeToken;
  protected final Date time;

  public SharepointChangeEvent(SharepointEventType eventType, SharepointChangeType changeType,
      final String changeToken, final Date time) {
    this.eventType = eventType;
    this.changeType = changeType;
    this.changeToken = changeToken;
    this.time = time;
  }

  public SharepointEventType getEventType() {
    return eventType;
  }

  public SharepointChangeType getChangeType() {
    return changeType;
  }

  public String getChangeToken() {
    return changeToken;
  }

  public Date getTime() {
    return time;
  }

  /**
   * Has no eventType field: each concrete builder's create() supplies its own fixed event type, so
   * callers set only changeType, changeToken and time here, plus the subclass identifiers.
   */
  public abstract static class Builder {
    public SharepointChangeType changeType;
    public String changeToken;
    public Date time;

    public abstract <O> O create();
  }

  @Override
  public String toString() {
    return "SharepointChangeEvent{" +
        "eventType=" + eventType +
        ", changeType=" + changeType +
        ", changeToken='" + changeToken + '\'' +
        ", time=" + time +
        '}';
  }

  /**
   * Only changeType is compared, so two events with different tokens, times or event types are
   * equal whenever their change types match.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof SharepointChangeEvent)) {
      return false;
    }

    final SharepointChangeEvent that = (SharepointChangeEvent) o;

    return new EqualsBuilder()
        .append(changeType, that.changeType)
        .isEquals();
  }

  /**
   * Hashes changeType alone to stay consistent with equals; with seeds 17 and 37 the result is 17
   * * 37 + changeType.hashCode(), or 629 when changeType is null.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .append(changeType)
        .toHashCode();
  }
}
