/*
 * Models one list item entry from a SharePoint change log. type() sorts the inherited change type
 * into full index (content, restore, move in, scope changes), partial index (role assignment add
 * or delete), delete (deleted or moved away), not supported (system update) or unknown.
 * identifiable() turns full and partial index into a ListItemChangeInput candidate, flagging
 * partial ones as role-assignment updates, and turns delete into a TypedDelete keyed by list item
 * guid, web and site for the given batch. The object id joins site, web and list ids with the item
 * number.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp.event;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes.ChangeItemsTypes;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.ListItemChangeInput;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPChangeType;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 *  objectId => siteId_webId_listId_itemId
 */
@Slf4j
public class ChangeItem extends ChangeItemsTypes {
    public SPId siteId;
    public SPId webId;
    public SPId listId;
    public Object editor;
    public Integer itemId;

    private ChangeItem() {
    }

    @Override
    public String objectId() {
        // Example: site "s", web "w", list "l" and itemId 7 give "s_w_l_7"; an absent id throws
        // the matching INVALID_* exception.
        return String.format("%s_%s_%s_%d",
                siteId.id().orElseThrow(() -> INVALID_SITE),
                webId.id().orElseThrow(() -> INVALID_WEB),
                listId.id().orElseThrow(() -> INVALID_LIST),
                itemId);
    }

    @Override
    public EventContext.EventType type() {
        final SPChangeType.Type type = changeType.type();
        switch (type) {
            case ADD:
            case UPDATE:
            case RENAME:
            case RESTORE:
            case MOVE_INTO:
            case SCOPE_ADD:
            case SCOPE_DELETE:
                log.debug("Full index event: {}, site.id={} web.id={} list.id={} item.id={}",
                        changeType, siteId, webId, listId, itemId);
                return EventContext.EventType.FULL_INDEX;

            // Only permission changes give a partial index, so the item is refreshed for its role
            // assignments rather than fully.
            case ASSIGNMENT_ADD:
            case ASSIGNMENT_DELETE:
                log.debug("Partial index event: {}, site.id={} web.id={} list.id={} item.id={}",
                        changeType, siteId, webId, listId, itemId);
                return EventContext.EventType.PARTIAL_INDEX;

            case DELETED_OBJECT:
            // MOVE_AWAY is handled the same as a deletion for this item.
            case MOVE_AWAY:
                log.debug("Delete event: {}, site.id={} web.id={} list.id={} item.id={}",
                        changeType, siteId, webId, listId, itemId);
                return EventContext.EventType.DELETE;

            // SYSTEM_UPDATE is logged and skipped; identifiable() returns nothing for it.
            case SYSTEM_UPDATE:
                log.warn("No supported event: {}, site.id={} web.id={} list.id={} item.id={}",
                        changeType, siteId, webId, listId, itemId);
                return EventContext.EventType.NO_SUPPORTED;

            default:
                log.warn("Unexpected event: {}, site.id={} web.id={} list.id={} item.id={}",
                        changeType, siteId, webId, listId, itemId);
                return EventContext.EventType.UNKNOWN;
        }
    }

    @Override
    public List<Identifiable> identifiable(final CheckPointInput input, Optional<String> batchId) {
        // Kept to set roleAssignmentsUpdate; the switch calls type() a second time, so its log
        // line is written twice per call.
        final EventContext.EventType eventType = type();
        switch (type()) {
            case PARTIAL_INDEX:
            case FULL_INDEX:
                // Example: ASSIGNMENT_ADD gives PARTIAL_INDEX and roleAssignmentsUpdate true;
                // UPDATE gives FULL_INDEX and false. An absent web or list id throws here.
                final ListItemChangeInput itemChangeInputPartial = ListItemChangeInput.builder(input)
                        .webGuid(webId.id().orElseThrow(() -> INVALID_WEB))
                        .listGuid(listId.id().orElseThrow(() -> INVALID_LIST))
                        .itemId(itemId)
                        .roleAssignmentsUpdate(eventType.equals(EventContext.EventType.PARTIAL_INDEX))
                        .build();
                return Collections.singletonList(itemChangeInputPartial.toCandidate());

            case DELETE:
                // No batch id means no delete, since the query needs it.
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
     * Missing ids throw INVALID_* when query() runs, unlike ChangeGroup, which returns an empty
     * map.
     */
    private TypedDelete toDelete(final String batchId) {
        return new TypedDelete() {
            @Override
            public Map<String, Object> query() {
                // The list item guid is derived from the list id and item number, so it matches
                // only this item.
                final String listItemGuid = SharepointUtil.formatListItemObjectGUID(
                        listId.id().orElseThrow(() -> INVALID_LIST), itemId);
                return ImmutableMap.<String, Object>builder()
                        .put("_lw_sharepoint_listitem_guid_ss", listItemGuid)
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
