/*
 * Carries one list change event together with the change token it came with and a boxed
 * whenChanged value, kept in public mutable fields that the constructor sets and toString prints
 * for logging.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeListEvent;

public class ToFetchListChange extends ToFetchBase {
    public SharepointExporterChangeToken changeToken;
    public SharepointChangeListEvent change;
    /**
     * This is a boxed Long, so it may be null, and toString then shows whenChanged=null.
     */
    public Long whenChanged;

    public ToFetchListChange(
            SharepointExporterChangeToken changeToken,
            SharepointChangeListEvent change,
            Long whenChanged
    ) {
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
