package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.model.TypedDelete;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the delete descriptors that remove a site collection's documents from the index: one query
 * for its content documents and one per site-scoped ACL type, each with a generated {@code id}.
 */
public final class SiteCollectionDeletes {

    /** The site-scoped ACL document types, matched by {@code type_s}. */
    public static final List<String> SITE_SCOPED_ACL_TYPES = List.of(
            "roleAssignment", "sharepointGroup", "site-admin", SharepointObjectType.ROLE_DEFINITION.getName());

    /**
     * Followed by a random id, so every call to of produces new ids.
     */
    public static final String ID_PREFIX = "delete-site-collection-";

    private SiteCollectionDeletes() {
    }

    public static List<TypedDelete> of(String siteCollectionObjectIdentity) {
        // Blank covers null, empty and whitespace-only identities.
        if (StringUtils.isBlank(siteCollectionObjectIdentity)) {
            // No identity means no way to name the site's documents, so fail rather than publish a
            // delete that matches nothing.
            throw new IllegalStateException("Cannot delete a site collection without its object identity");
        }

        List<TypedDelete> deletes = new ArrayList<>();
        // Content query first, then one per ACL type: five deletes in all with the current type
        // list.
        deletes.add(delete(query(siteCollectionObjectIdentity, "contentDocument", null)));
        for (String type : SITE_SCOPED_ACL_TYPES) {
            deletes.add(delete(query(siteCollectionObjectIdentity, "aclDocument", type)));
        }
        return deletes;
    }

    private static Map<String, Object> query(String identity, String documentType, String type) {
        // Insertion order is kept, and the map is unmodifiable because the descriptor hands out
        // this same instance.
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("_lw_sharepoint_site_collection_oi_s", identity);
        query.put("_lw_document_type_s", documentType);
        // The content query has no type_s filter, so it matches every content document of the site
        // collection.
        if (type != null) {
            query.put("type_s", type);
        }
        return Collections.unmodifiableMap(query);
    }

    private static TypedDelete delete(Map<String, Object> query) {
        // Generated once per descriptor, so getId returns the same value on every call.
        String id = ID_PREFIX + SharepointUtil.randomId();
        return new TypedDelete() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Map<String, Object> query() {
                return query;
            }
        };
    }
}
