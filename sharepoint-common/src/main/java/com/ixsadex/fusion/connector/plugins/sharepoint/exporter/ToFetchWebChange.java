/*
 * Carries one web change event with its change token and a boxed whenChanged value, kept in public
 * mutable fields that the constructor sets and toString prints.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeWebEvent;

public class ToFetchWebChange extends ToFetchBase {
    public SharepointExporterChangeToken changeToken;
    public SharepointChangeWebEvent change;
    /**
     * This is a boxed Long, so it may be null, and toString then shows whenChanged=null.
     */
    public Long whenChanged;

    public ToFetchWebChange(
            SharepointExporterChangeToken changeToken,
            SharepointChangeWebEvent change,
            Long whenChanged
    ) {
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
