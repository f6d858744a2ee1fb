/*
 * Models a site entry from a SharePoint change log that the connector does not act on: type()
 * always logs a warning and returns UNKNOWN, and identifiable() always returns an empty list. The
 * object id is the site id alone.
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

//  objectId => siteId
@Slf4j
public class ChangeSite extends ChangeItemsTypes {
    public SPId siteId;

    private ChangeSite() {

    }

    @Override
    public String objectId() {
        // Throws INVALID_SITE when the site id is absent.
        return siteId.id().orElseThrow(() -> INVALID_SITE);
    }

    @Override
    public EventContext.EventType type() {
        // Every site change type, whatever its value, is treated as unexpected.
        log.warn("Unexpected event: {}, site.id={}",
                changeType, siteId);

        return EventContext.EventType.UNKNOWN;
    }

    @Override
    public List<Identifiable> identifiable(final CheckPointInput input, final Optional<String> batchId) {
        return Collections.emptyList();
    }
}
