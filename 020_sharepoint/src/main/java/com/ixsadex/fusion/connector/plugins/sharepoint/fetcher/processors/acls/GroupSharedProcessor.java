/*
 * Turns one SharePoint group into a graph access-control document. The group's members become the
 * inbound ids, and the group's formatted id is both the document id and the single outbound id.
 * GroupPageProcessor and UserPageProcessor both call indexSharepointGroup. accessControl wraps the
 * prepared id, edge lists and field map in a TypedGraphAccessControl, which the emitter receives
 * through a supplier.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.acls;

import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class GroupSharedProcessor {

    public void indexSharepointGroup(TypedEmitter ctx, String siteCollectionObjectIdentity, SharepointGroup group) {
        // Members with neither a login name nor a title are dropped. A member whose login the util
        // marks as an all-access group maps to the shared "all-users" id. Any other member uses
        // its login name, or its title when the login is blank, passed through formatLoginName.
        // Null results from the formatter are removed last.
        List<String> users = group.getUsers().stream()
                .filter(user -> user.getLoginName() != null || user.getTitle() != null)
                .map(user -> {
                    if (SharepointUtil.isGroupWithAllAccessUsers(user.getLoginName())) {
                        return "all-users";
                    } else {
                        String userNameToUse = StringUtils.defaultIfBlank(user.getLoginName(), user.getTitle());
                        return SharepointUtil.formatLoginName(userNameToUse);
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // The group id is built from the site collection identity together with the group's object
        // id narrowed to an int by intValue.
        String formattedGroupId = SharepointUtil.formatSharepointGroupObjectGuid(siteCollectionObjectIdentity, group.getObjectId().intValue());

        Map<String, Object> fields = new HashMap<>();
        fields.put("_lw_acl_ss", Arrays.asList(formattedGroupId));
        fields.put("type_s", "sharepointGroup");

        // Members point into the group: their ids are inbound edges, and the group's own id is the
        // sole outbound edge.
        final List<String> inbound = users;
        final List<String> outbound = new ArrayList<>();
        outbound.add(formattedGroupId);

        fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
        fields.put("_lw_document_type_s", "aclDocument");
        fields.put("uid_s", formattedGroupId);

        if (StringUtils.isNotBlank(group.getLoginName())) {
            fields.put("label_s", group.getLoginName());
        }
        log.info("Emit sharepointGroup {}", formattedGroupId);
        // The document is passed as a supplier, so accessControl runs only when the emitter calls
        // it; it captures the same list and map instances built above.
        ctx.emitGraphAccessControl(() -> accessControl(formattedGroupId, inbound, outbound, fields));
    }

    /**
     * Static factory: getId returns the given id, metadata adds nothing to the builder, fields
     * merges the whole map, and inbounds and outbounds return the lists as given.
     */
    public static TypedGraphAccessControl accessControl(String inputId, List<String> inbounds, List<String> outbounds, Map<String, Object> fields) {
        return new TypedGraphAccessControl() {
            @Override
            public String getId() {
                return inputId;
            }

            @Override
            public Consumer<MapBuilder> metadata() {
                return c -> Collections.emptyMap();
            }

            @Override
            public Consumer<MapBuilder> fields() {
                return c -> c.merge(fields);
            }

            @Override
            public List<String> inbounds() {
                return inbounds;
            }

            @Override
            public List<String> outbounds() {
                return outbounds;
            }
        };
    }
}
