/*
 * Turns a site collection's SharePoint role definitions into access-control graph entries, one per
 * definition. The constructor reads the configured object-type filter once into an enum set, and
 * emitRoleDefinition checks that set before passing the list to emitRoleDefinitions.
 * emitRoleDefinitions builds a field map and an identity for each definition, then hands it to the
 * emitter through the static accessControl adapter.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.sites.inner;

import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.role.RoleDefinition;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class RoleDefinitionInnerProcessor {

    private final SharepointConfig sharepointConfig;
    /**
     * Holds the configured type names turned into enum constants; an empty set stands for "no
     * filter", so every type is included.
     */
    private final Set<SharepointObjectType> includedObjectTypes;

    @Inject
    public RoleDefinitionInnerProcessor(SharepointConfig sharepointConfig) {
        this.sharepointConfig = sharepointConfig;
        this.includedObjectTypes = new HashSet<>();
        // Names are upper-cased before valueOf, so "role_definition" maps to ROLE_DEFINITION; a
        // name that matches no constant throws IllegalArgumentException and construction fails.
        for (String includedType : getIncludedTypes()) {
            includedObjectTypes.add(SharepointObjectType.valueOf(StringUtils.upperCase(includedType)));
        }
    }

    private List<String> getIncludedTypes() {
        // A missing list is read as an empty list, which leaves the filter set empty.
        return sharepointConfig.properties().includedObjectTypes() == null ? Collections.emptyList() : sharepointConfig.properties().includedObjectTypes();
    }

    /**
     * Emits only when no type filter is configured or the filter names ROLE_DEFINITION; otherwise
     * the list is dropped without a log.
     */
    public void emitRoleDefinition(TypedEmitter ctx, String siteCollectionOI, List<RoleDefinition> roleDefinitionList) {
        if (includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.ROLE_DEFINITION)) {
            emitRoleDefinitions(ctx, siteCollectionOI, roleDefinitionList);
        }
    }

    /**
     * Does no type-filter check of its own, so callers that come straight here emit whatever the
     * filter says.
     */
    public void emitRoleDefinitions(TypedEmitter ctx, String siteCollectionObjectIdentity, List<RoleDefinition> roleDefinitions) {
        for (RoleDefinition roleDefinition : roleDefinitions) {
            // The identity is the site collection identity, ":rdef:" and the SharePoint id; for
            // example "sc1" and id 5 give "sc1:rdef:5". It serves as ACL entry, object identity
            // and uid at once.
            String roleDefOi = siteCollectionObjectIdentity + ":rdef:" + roleDefinition.spId;
            String description = roleDefinition.description;
            Map<String, Object> fields = new HashMap<>();
            fields.put("_lw_acl_ss", Arrays.asList(roleDefOi));
            fields.put("type_s", SharepointObjectType.ROLE_DEFINITION.getName());
            fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
            fields.put("_lw_sharepoint_oi_s", roleDefOi);
            fields.put("_lw_document_type_s", "aclDocument");
            fields.put("uid_s", roleDefOi);
            // Blank or null descriptions are left out of the document, not stored as empty
            // strings.
            if (StringUtils.isNotBlank(description)) {
                fields.put("description_s", description);
            }
            // The document is passed as a supplier and built when the emitter calls it, with fresh
            // empty inbound and outbound lists, so each definition has no graph links.
            ctx.emitGraphAccessControl(() -> accessControl(roleDefOi, new ArrayList<>(), new ArrayList<>(), fields));
        }
    }

    /**
     * Adapts plain values to TypedGraphAccessControl; the lists and the field map are returned or
     * merged as given, not copied here.
     */
    public static TypedGraphAccessControl accessControl(final String inputId, final List<String> inbounds, final List<String> outbounds, final Map<String, Object> fields) {
        return new TypedGraphAccessControl() {
            @Override
            public String getId() {
                return inputId;
            }

            @Override
            public Consumer<MapBuilder> metadata() {
                // The lambda ignores the builder, so no metadata is added.
                return c -> Collections.emptyMap();
            }

            @Override
            public Consumer<MapBuilder> fields() {
                // Merges every entry of the captured field map into the builder.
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
