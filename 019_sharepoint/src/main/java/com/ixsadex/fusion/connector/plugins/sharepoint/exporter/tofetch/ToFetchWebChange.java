/*
 * Holds one web-level change waiting to be fetched: the change token it was read under, the change
 * event and a timestamp. All three are public, mutable fields set by the constructor, and toString
 * prints them for logging.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter.tofetch;

import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporterChangeToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeWebEvent;

public class ToFetchWebChange extends ToFetchBase {
    public SharepointExporterChangeToken changeToken;
    public SharepointChangeWebEvent change;
    public Long whenChanged;
    public ToFetchWebChange(SharepointExporterChangeToken changeToken,
                            SharepointChangeWebEvent change, Long whenChanged) {
        this.changeToken = changeToken;
        this.change = change;
        this.whenChanged = whenChanged;
    }

    @Override
    public String toString() {
        return "ToFetchWebChange{" +
               "changeToken=" + changeToken +
               ", change=" + change +
               ", whenChanged=" + whenChanged +
               '}';
    }
}
