/*
 * Carries one SharePoint change as an event type, a change type, a change token and a timestamp,
 * each held in a final field set once by the constructor. Subclasses of the nested Builder fill
 * its public fields and decide in create() what object to build. Equality and hash code look only
 * at the change type.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.event;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointChangeType;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointEventType;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * SharepointChangeEvent
 * <p>
 * Represents DeltaActivity from REST api.
 * </p>
 */
public class SharepointChangeEvent {
  protected final SharepointEventType eventType;
  protected final SharepointChangeType changeType;
  protected final String changeToken;
  protected final Date time;

  public SharepointChangeEvent(SharepointEventType eventType, SharepointChangeType changeType, String changeToken, Date time ) {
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
   * Builder has no eventType field, so a subclass must supply the event type itself; the generic
   * create() lets each subclass return its own type without a cast at the call site.
   */
  public static abstract class Builder {
    public SharepointChangeType changeType;
    public String changeToken;
    public Date   time;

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
   * Only changeType is compared, so two events of one change type with tokens "a" and "b" are
   * equal, and a HashSet given both keeps only the first.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SharepointChangeEvent)) return false;
    SharepointChangeEvent that = (SharepointChangeEvent) o;
    return new EqualsBuilder()
            .append(changeType, that.changeType)
            .isEquals();
  }

  /**
   * Hashes the same single field that equals compares, so equal events always get equal hash
   * codes.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
            .append(changeType)
            .toHashCode();
  }
}
