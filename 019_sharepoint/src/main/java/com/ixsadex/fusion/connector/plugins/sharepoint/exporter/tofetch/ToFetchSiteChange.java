/*
 * Serializable work item that pairs one site change event with the change token it belongs to and
 * its change time. The constructor copies the three references as given, without validation.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch;

import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporterChangeToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeSiteEvent;

public class ToFetchSiteChange extends ToFetchBase {

  public SharepointExporterChangeToken changeToken;
  public SharepointChangeSiteEvent change;
  public Long whenChanged;

  public ToFetchSiteChange(SharepointExporterChangeToken changeToken, SharepointChangeSiteEvent change, Long whenChanged) {
    this.changeToken = changeToken;
    this.change = change;
    this.whenChanged = whenChanged;
  }

  @Override
  public String toString() {
    return "ToFetchSiteChange{" +
      "changeToken=" + changeToken +
      ", change=" + change +
      ", whenChanged=" + whenChanged +
      '}';
  }
}
