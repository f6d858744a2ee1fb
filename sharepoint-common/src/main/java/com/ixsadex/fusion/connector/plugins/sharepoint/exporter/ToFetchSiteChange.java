/*
 * Carries one site change event with its change token and a boxed whenChanged value, kept in
 * public mutable fields that the constructor sets and toString prints.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.event.SharepointChangeSiteEvent;

public class ToFetchSiteChange extends ToFetchBase {
    public SharepointExporterChangeToken changeToken;
    public SharepointChangeSiteEvent change;
    /**
     * This is a boxed Long, so it may be null, and toString then shows whenChanged=null.
     */
    public Long whenChanged;

    public ToFetchSiteChange(
            SharepointExporterChangeToken changeToken,
            SharepointChangeSiteEvent change,
            Long whenChanged
    ) {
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
