/*
 * Serializable work item that pairs one list change event with the change token it belongs to and
 * its change time. The constructor stores the three references unchanged and performs no
 * validation.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch;

import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporterChangeToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListEvent;

public class ToFetchListChange extends ToFetchBase {

  public SharepointExporterChangeToken changeToken;
  public SharepointChangeListEvent change;
  public Long whenChanged;

  public ToFetchListChange(SharepointExporterChangeToken changeToken, SharepointChangeListEvent change, Long whenChanged) {
    this.changeToken = changeToken;
    this.change = change;
    this.whenChanged = whenChanged;
  }

  @Override
  public String toString() {
    return "ToFetchListChange{" +
      "changeToken=" + changeToken +
      ", change=" + change +
      ", whenChanged=" + whenChanged +
      '}';
  }
}
