/*
 * Carries one group change event waiting to be processed, together with the exporter change token
 * it belongs to and a change time. It is a plain holder with public, mutable fields, and toString
 * prints all three.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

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
