/*
 * Serializable work item that pairs one group change event with the change token it belongs to and
 * its change time. The constructor stores all three references as given, without checks, so any of
 * them may be null.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch;

import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporterChangeToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeGroupEvent;

public class ToFetchGroupChange extends ToFetchBase {

  public SharepointExporterChangeToken changeToken;
  public SharepointChangeGroupEvent change;
  public Long whenChanged;

  public ToFetchGroupChange(SharepointExporterChangeToken changeToken, SharepointChangeGroupEvent change, Long whenChanged) {
    this.changeToken = changeToken;
    this.change = change;
    this.whenChanged = whenChanged;
  }

  @Override
  public String toString() {
    return "ToFetchGroupChange{" +
      "changeToken=" + changeToken +
      ", change=" + change +
      ", whenChanged=" + whenChanged +
      '}';
  }
}
