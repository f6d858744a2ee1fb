/*
 * Models one SharePoint group entry from a change log and turns it into connector work. type()
 * reads the change type inherited from ChangeItemsTypes and maps it to an event kind: add, rename,
 * restore, update and membership changes mean re-index the group, a deleted object means delete,
 * anything else is unknown. identifiable() calls type() and builds either a GroupChangeInput
 * candidate or a TypedDelete whose query targets the group's ACL documents for the given batch.
 * The object id joins the site id and the group number.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp.event;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes.ChangeItemsTypes;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.GroupChangeInput;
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

// objectId => siteId + groupId
@Slf4j
public class ChangeGroup extends ChangeItemsTypes {
    /**
     * Only used to build objectId and to gate the delete; the ACL id in the delete query comes
     * from the checkpoint input instead.
     */
    public SPId siteId;
    public Integer groupId;

    private ChangeGroup() {

    }

    /**
     * Example: site id "abc" and groupId 5 give "abc_5"; an absent site id throws INVALID_SITE.
     */
    @Override
    public String objectId() {
        return String.format("%s_%s",
                siteId.id().orElseThrow(() -> INVALID_SITE),
                groupId);
    }

    @Override
    public EventContext.EventType type() {
        final SPChangeType.Type type = changeType.type();
        // MEMBER_ADD and MEMBER_DELETE trigger a full index of the group like content changes do.
        switch (type) {
            case ADD:
            case RENAME:
            case RESTORE:
            case UPDATE:
            case MEMBER_ADD:
            case MEMBER_DELETE:
                return EventContext.EventType.FULL_INDEX;

            case DELETED_OBJECT:
                return EventContext.EventType.DELETE;

            default:
                log.warn("Unexpected event: {}, site.id={} group.id={}",
                        changeType, siteId, groupId);
                return EventContext.EventType.UNKNOWN;
        }
    }

    @Override
    public List<Identifiable> identifiable(final CheckPointInput input, final Optional<String> batchId) {
        // type() is evaluated again on each call, so an unexpected change type is logged each
        // time.
        switch (type()) {
            case FULL_INDEX:
                final GroupChangeInput groupChangeInput = GroupChangeInput.builder(input)
                        .groupId(groupId)
                        .build();
                return Collections.singletonList(groupChangeInput.toCandidate());
            case DELETE:
                // With no batch id no delete is produced, because the query needs one.
                if (batchId.isPresent()) {
                    return Collections.singletonList(toDelete(input, batchId.get()));
                }
                return Collections.emptyList();

            case UNKNOWN:
            case NO_SUPPORTED:
            case PARTIAL_INDEX:
            default:
                return Collections.emptyList();
        }
    }

    /**
     * The query map is built only when query() is called, reading siteId and groupId at that
     * moment.
     */
    private TypedDelete toDelete(final CheckPointInput checkPointInput, final String batchId) {
        return new TypedDelete() {
            @Override
            public Map<String, Object> query() {
                final Optional<String> siteIdOp = siteId.id();
                // The ACL id is computed from the site collection identity and groupId before the
                // siteId check, whether or not the delete goes ahead.
                final String groupAclId = SharepointUtil.formatSharepointGroupObjectGuid(checkPointInput.siteCollectionObjectIdentity(), groupId);
                // siteId is not part of the query; it only decides whether a query is produced.
                // When it is absent, an empty map is returned instead of throwing as objectId()
                // does.
                if (siteIdOp.isPresent()) {
                    log.info("Deleting SharepointGroup {} from Site {} in site-collection {}", groupId, siteIdOp.get(), checkPointInput.siteCollectionUrl());

                    return ImmutableMap.<String, Object>builder()
                            .put("_lw_acl_ss", groupAclId)
                            .put("type_s", "sharepointGroup")
                            .put("-_lw_batch_id_s", batchId)
                            .build();
                } else {
                    log.warn("Can't generate delete query, invalid siteID: {}", siteId);
                }

                return Collections.emptyMap();
            }

            // The delete's id comes from SharePointURIs.randomId(), not from the event's own ids.
            @Override
            public String getId() {
                return SharePointURIs.randomId();
            }
        };
    }
}
