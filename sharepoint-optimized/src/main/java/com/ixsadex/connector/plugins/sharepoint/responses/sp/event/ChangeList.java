/*
 * Models one list entry from a SharePoint change log. type() maps restore and scope changes to a
 * full index; add, update, role assignment, move and rename changes to a partial index; a deleted
 * object to delete; anything else to unknown. The mapping differs from ChangeItem, where add and
 * update mean a full index. identifiable() builds a ListChangeInput candidate with fullReindex set
 * only for full index, or a TypedDelete keyed by list, web and site for the given batch. The
 * object id joins site, web and list ids.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp.event;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes.ChangeItemsTypes;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.ListChangeInput;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPChangeType;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

//  objectId => siteId_webId_listId
@Slf4j
public class ChangeList extends ChangeItemsTypes {
    public SPId siteId;
    public SPId webId;
    public SPId listId;

    private ChangeList() {

    }

    @Override
    public String objectId() {
        // Example: site "s", web "w", list "l" give "s_w_l"; an absent id throws the matching
        // INVALID_* exception.
        return String.format("%s_%s_%s",
                siteId.id().orElseThrow(() -> INVALID_SITE),
                webId.id().orElseThrow(() -> INVALID_WEB),
                listId.id().orElseThrow(() -> INVALID_LIST));
    }

    @Override
    public EventContext.EventType type() {
        final SPChangeType.Type type = changeType.type();
        switch (type) {
            // Only these three types ask for a full reindex of the list; see fullReindex below.
            case RESTORE:
            case SCOPE_ADD:
            case SCOPE_DELETE:
                log.debug("Full index event: {}, site.id={} web.id={} list.id={}",
                        changeType, siteId, webId, listId);

                return EventContext.EventType.FULL_INDEX;

            // Moves, renames and permission changes to a list are handled as partial index events,
            // not deletes.
            case ADD:
            case UPDATE:
            case ASSIGNMENT_ADD:
            case ASSIGNMENT_DELETE:
            case MOVE_AWAY:
            case MOVE_INTO:
            case RENAME:
                log.debug("Partial index event: {}, site.id={} web.id={} list.id={}",
                        changeType, siteId, webId, listId);

                return EventContext.EventType.PARTIAL_INDEX;

            case DELETED_OBJECT:
                log.debug("Delete event: {}, site.id={} web.id={} list.id={}",
                        changeType, siteId, webId, listId);

                return EventContext.EventType.DELETE;

            // Change types with no case here, such as SYSTEM_UPDATE, end up as UNKNOWN and produce
            // no work.
            default:
                log.warn("Unexpected event: {}, site.id={} web.id={} list.id={}",
                        changeType, siteId, webId, listId);

                return EventContext.EventType.UNKNOWN;
        }
    }

    @Override
    public List<Identifiable> identifiable(final CheckPointInput input, final Optional<String> batchId) {
        // Computed once and used both for the switch and for the fullReindex flag.
        final EventContext.EventType eventType = type();
        switch (eventType) {
            case PARTIAL_INDEX:
            case FULL_INDEX:
                // Example: SCOPE_ADD gives fullReindex true, RENAME gives false. Site, web and
                // list ids must all be present or this throws.
                final ListChangeInput listChangeInput = ListChangeInput.builder(input)
                        .siteGuid(siteId.id().orElseThrow(() -> INVALID_SITE))
                        .webGuid(webId.id().orElseThrow(() -> INVALID_WEB))
                        .listGuid(listId.id().orElseThrow(() -> INVALID_LIST))
                        .fullReindex(eventType.equals(EventContext.EventType.FULL_INDEX))
                        .build();

                return Collections.singletonList(listChangeInput.toCandidate());

            case DELETE:
                // No batch id means no delete.
                if (batchId.isPresent()) {
                    return Collections.singletonList(toDelete(batchId.get()));
                }

                return Collections.emptyList();

            case NO_SUPPORTED:
            case UNKNOWN:
            default:
                return Collections.emptyList();
        }
    }

    /**
     * The query matches by list, web and site guid together; any absent id throws when query()
     * runs.
     */
    private TypedDelete toDelete(final String batchId) {
        return new TypedDelete() {
            @Override
            public Map<String, Object> query() {
                return ImmutableMap.<String, Object>builder()
                        .put("_lw_list_guid_s", listId.id().orElseThrow(() -> INVALID_LIST))
                        .put("_lw_web_guid_s", webId.id().orElseThrow(() -> INVALID_WEB))
                        .put("_lw_site_guid_s", siteId.id().orElseThrow(() -> INVALID_SITE))
                        .put("-_lw_batch_id_s", batchId)
                        .build();
            }

            @Override
            public String getId() {
                return SharePointURIs.randomId();
            }
        };
    }
}
