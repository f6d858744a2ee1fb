/*
 * Models a user entry from a SharePoint change log that produces no work: type() always logs a
 * warning and returns UNKNOWN, and identifiable() always returns an empty list. The object id
 * joins the site id and user id.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp.event;

import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes.ChangeItemsTypes;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

//  objectId => siteId_userId
@Slf4j
public class ChangeUser extends ChangeItemsTypes {
    public SPId siteId;
    /**
     * A Double, so objectId() prints it with a decimal point.
     */
    public Double userId;

    private ChangeUser() {

    }

    @Override
    public String objectId() {
        // Example: site "s" and userId 12.0 give "s_12.0"; an absent site id throws INVALID_SITE.
        return String.format("%s_%s",
                siteId.id().orElseThrow(() -> INVALID_SITE),
                userId);
    }

    @Override
    public EventContext.EventType type() {
        log.warn("Unexpected event: {}, site.id={} user.id={}",
                changeType, siteId, userId);
        return EventContext.EventType.UNKNOWN;
    }

    @Override
    public List<Identifiable> identifiable(final CheckPointInput input, final Optional<String> batchId) {
        return Collections.emptyList();
    }
}
