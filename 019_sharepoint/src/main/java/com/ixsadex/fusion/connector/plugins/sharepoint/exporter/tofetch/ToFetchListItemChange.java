/*
 * Serializable work item that pairs one list item change event with the change token it belongs to
 * and its change time. The constructor copies the three references into public fields without
 * checks, so callers may leave any of them null.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch;

import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporterChangeToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListItemEvent;

public class ToFetchListItemChange extends ToFetchBase {

  public SharepointExporterChangeToken changeToken;
  public SharepointChangeListItemEvent change;
  public Long whenChanged;

  public ToFetchListItemChange(SharepointExporterChangeToken changeToken, SharepointChangeListItemEvent change,
                               Long whenChanged) {
    this.changeToken = changeToken;
    this.change = change;
    this.whenChanged = whenChanged;
  }

  @Override
  public String toString() {
    return "ToFetchListItemChange{" +
      "changeToken=" + changeToken +
      ", change=" + change +
      ", whenChanged=" + whenChanged +
      '}';
  }
}
