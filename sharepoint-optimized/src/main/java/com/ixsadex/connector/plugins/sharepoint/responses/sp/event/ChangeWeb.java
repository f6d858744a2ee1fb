/*
 * Turns a change record about a SharePoint web (subsite) into connector work. type() maps the
 * inherited change type to a full re-index, partial re-index, delete or unknown event.
 * identifiable() acts on that result: re-index events become one WebChangeInput candidate for the
 * site/web pair, and delete events become a typed delete query scoped to that pair, but only when
 * a batch id is supplied. objectId(), identifiable() and the delete query need both siteId and
 * webId to carry ids, and they throw the inherited INVALID_SITE or INVALID_WEB when one is empty.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp.event;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes.ChangeItemsTypes;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.WebChangeInput;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connectors.components.events.EventContext.EventType;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides reference to the web subsite information.
 */
public class ChangeWeb extends ChangeItemsTypes {
    private static final Logger logger = LoggerFactory.getLogger(ChangeWeb.class);
    public SPId siteId;
    public SPId webId;

    private ChangeWeb() {
    }

    @Override
    public String objectId() {
        // Builds "<site>_<web>", so site "s1" and web "w1" give "s1_w1". The site id is checked
        // first, so when both ids are missing INVALID_SITE is the one thrown.
        return String.format("%s_%s",
                siteId.id().orElseThrow(() -> INVALID_SITE),
                webId.id().orElseThrow(() -> INVALID_WEB));
    }

    @Override
    public EventType type() {
        // Adds, restores and scope changes redo the whole web. The update, rename, move,
        // assignment and role kinds take a partial pass, and DELETED_OBJECT removes it. Any other
        // kind is logged as a warning and returns UNKNOWN, which identifiable() turns into an
        // empty list.
        switch (changeType.type()) {
            case RESTORE:
            case ADD:
            case SCOPE_ADD:
            case SCOPE_DELETE:
                logger.debug("Full index event event: {}, site.id={} web.id={}", changeType, siteId, webId);
                return EventType.FULL_INDEX;
            case UPDATE:
            case ASSIGNMENT_ADD:
            case ASSIGNMENT_DELETE:
            case RENAME:
            case MOVE_AWAY:
            case MOVE_INTO:
            case ROLE_ADD:
            case ROLE_UPDATE:
            case ROLE_DELETE:
                logger.debug("Partial index event: {}, site.id={} web.id={}", changeType, siteId, webId);
                return EventType.PARTIAL_INDEX;
            case DELETED_OBJECT:
                logger.debug("Delete event: {}, site.id={} web.id={}", changeType, siteId, webId);
                return EventType.DELETE;
            default:
                logger.warn("Unexpected event: {}, site.id={} web.id={}", changeType, siteId, webId);
                return EventType.UNKNOWN;
        }
    }

    @Override
    public List<Identifiable> identifiable(final CheckPointInput input, final Optional<String> batchId) {
        // Computed once, so the debug line in type() is logged once and the same value drives both
        // the branch and the fullReindex flag.
        final EventType eventType = this.type();
        switch (eventType) {
            case FULL_INDEX:
            case PARTIAL_INDEX:
                // Re-index the changed web, fully or partially
                final WebChangeInput webChangeInput = WebChangeInput.builder(input)
                        .webGuid(webId.id().orElseThrow(() -> INVALID_WEB))
                        .siteGuid(siteId.id().orElseThrow(() -> INVALID_SITE))
                        .fullReindex(eventType.equals(EventType.FULL_INDEX))
                        .build();
                return Collections.singletonList(webChangeInput.toCandidate());

            case DELETE:
                // Without a batch id no delete is issued and the change produces an empty list.
                if (batchId.isPresent()) {
                    return Collections.singletonList(toDelete(batchId.get()));
                }
                return Collections.emptyList();

            default:
                return Collections.emptyList();
        }
    }

    /**
     * The query is rebuilt on each call to query(), so siteId and webId are read then, and a
     * missing id throws at that point rather than here. With web "w1", site "s1" and batch "b7"
     * the query is {_lw_web_guid_s=w1, _lw_site_guid_s=s1, -_lw_batch_id_s=b7}.
     */
    private TypedDelete toDelete(final String batchId) {
        return new TypedDelete() {
            @Override
            public Map<String, Object> query() {
                // Include batch Id as exclusion to not self-delete if was in the batch
                return ImmutableMap.<String, Object>builder()
                        .put("_lw_web_guid_s", webId.id().orElseThrow(() -> INVALID_WEB))
                        .put("_lw_site_guid_s", siteId.id().orElseThrow(() -> INVALID_SITE))
                        .put("-_lw_batch_id_s", batchId)
                        .build();
            }

            @Override
            public String getId() {
                // A fresh random id is made on every call, so repeated getId() calls on the same
                // delete return different values.
                return SharePointURIs.randomId();
            }
        };
    }
}
