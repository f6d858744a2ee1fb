/*
 * Carries one list item change event with its change token and a boxed whenChanged value, kept in
 * public mutable fields that the constructor sets and toString prints.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListItemEvent;

public class ToFetchListItemChange extends ToFetchBase {
    public SharepointExporterChangeToken changeToken;
    public SharepointChangeListItemEvent change;
    /**
     * This is a boxed Long, so it may be null, and toString then shows whenChanged=null rather
     * than failing.
     */
    public Long whenChanged;

    public ToFetchListItemChange(
            SharepointExporterChangeToken changeToken,
            SharepointChangeListItemEvent change,
            Long whenChanged
    ) {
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
