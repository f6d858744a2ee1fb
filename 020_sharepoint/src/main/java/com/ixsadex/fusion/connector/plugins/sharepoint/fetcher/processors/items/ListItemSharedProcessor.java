/*
 * Builds the metadata map for one SharePoint list item and works out which folders hold it, for
 * use by the item processors. getParentItems turns the item's folder chain into list-scoped object
 * GUIDs. buildFields then merges those GUIDs, the item's own id, fixed "_lw_" location fields,
 * full URLs, author and editor values and dates into the item's serialized fields. Taxonomy
 * expansion is switched on or off by one config flag that is read at construction. Within
 * buildFields the item's own fields go in first, then the fixed fields, then the item's additional
 * fields, so a later source overwrites a same-named key from an earlier one.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.items;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context.ListItemContext;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.ParentFoldersResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.TaxonomyResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.JsonFieldConverter;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class ListItemSharedProcessor {

    private final TaxonomyResolver taxonomyResolver;
    private final ParentFoldersResolver parentFoldersResolver;
    /**
     * Read once in the constructor, so a config change made later does not affect an existing
     * instance.
     */
    private final boolean fetchTaxonomies;

    @Inject
    public ListItemSharedProcessor(SharepointConfig config, ParentFoldersResolver parentFoldersResolver, TaxonomyResolver taxonomyResolver) {
        this.parentFoldersResolver = parentFoldersResolver;
        this.taxonomyResolver = taxonomyResolver;
        this.fetchTaxonomies = config.properties().fetchTaxonomies();
    }

    public void expandTaxonomy(String siteCollectionUrl, ListItem listItem) {
        // only check for taxonomies if enabled in the config
        if (fetchTaxonomies) {
            // expandTaxonomy returns nothing, so its only effect on the caller is whatever the
            // resolver changes on listItem.
            taxonomyResolver.expandTaxonomyFields(siteCollectionUrl, listItem);
        }
    }
    
    /**
     * Root items get an empty list and the resolver is never called. Otherwise each parent
     * folder's spId is combined with the list GUID, keeping the order the resolver returns.
     */
    public List<String> getParentItems(ListItemPageCrawlInput listPageInput, ListItem listItem) throws SharePointClientException {
        return isWithinFolder(listPageInput, listItem)
                ? parentFoldersResolver.getParentFolders(listItem, listPageInput).stream()
                    .map(item -> SharepointUtil.formatListItemObjectGUID(listPageInput.listInput().listGuid(), item.spId()))
                    .collect(Collectors.toList())
                : Collections.emptyList();
    }

    // items in the list root have a directory that prefixes the default view url
    private boolean isWithinFolder(ListItemPageCrawlInput listPageInput, ListItem listItem) {
        // Example: with defaultViewUrl "/sites/a/Lists/T/AllItems.aspx", a fileDirRef of
        // "/sites/a/Lists/T" is a prefix, so the item is at the root; a fileDirRef of
        // "/sites/a/Lists/T/Sub" is not a prefix, so the item is inside a folder.
        return !listPageInput.defaultViewUrl().startsWith(listItem.fileDirRef);
    }


    public Map<String, Object> buildFields(ListItemContext context, List<String> parentIds) {
        Map<String, Object> metadata = JsonFieldConverter.objectToMap(context.listItem());
        // currentInheritsRolesFrom must be set on the context, because relativeUrl() is called on
        // it without a check.
        metadata.put("_lw_inherits_from_relative_url", context.currentInheritsRolesFrom().relativeUrl());
        addLWFields(context, metadata, parentIds);
        Map<String, Object> additionalFields = context.listItem().getAdditionalFields();
        if (additionalFields != null) {
            // Additional fields are merged last, so any key they share with the serialized item or
            // the "_lw_" fields replaces the earlier value.
            metadata.putAll(additionalFields);
        }

        // Normalization runs once on the fully merged map, so it also covers the additional
        // fields.
        return SharepointUtil.getNormalizedMetadata(metadata);
    }

    private void addLWFields(ListItemContext context, Map<String, Object> metadata, List<String> parentIds) {
        WebInput webInput = context.input().listInput().webInput();
        // The URL fields below are prefixed with the web application of the page input's web,
        // while "_lw_webapp_url" comes from the list input's web.
        String webappUrl = context.input().webInput().webApplication();
        ListItem listItem = context.listItem();

        // Nothing is added to this list here, so "_lw_parent_site_desc" is always an empty list.
        List<String> parentSiteDescs = Lists.newArrayList();
        metadata.put("_lw_sharepoint_site_collection_oi", webInput.siteCollectionObjectIdentity());
        metadata.put("_lw_parent_site_title", webInput.parentSiteObjectIdentities());
        metadata.put("_lw_parent_site_desc", parentSiteDescs);
        metadata.put("_lw_guid", context.listItemId());
        metadata.put("_lw_sp_object_type", SharepointObjectType.LIST_ITEM.getName());

        // The set removes duplicates and adds the item's own id, so a search on any ancestor
        // folder's GUID or on the item's GUID matches it. Example: parents [A, B] and item C give
        // {A, B, C}. Order is not kept.
        Set<String> parentGuids = new HashSet<>(parentIds);
        parentGuids.add(context.listItemId());

        // this is a multivalue field
        metadata.put("_lw_sharepoint_listitem_guid", parentGuids);
        metadata.put("_lw_file_dir_ref", listItem.fileDirRef);
        metadata.put("_lw_web_guid", webInput.webGuid());
        metadata.put("_lw_webapp_url", webInput.webApplication());
        metadata.put("_lw_site_guid", webInput.siteGuid());
        metadata.put("_lw_site_url", webInput.siteUrl());
        metadata.put("_lw_list_guid", context.input().listInput().listGuid());
        metadata.put("_lw_item_id", listItem.spId());
        metadata.put("_lw_site_collection_url", webInput.siteCollectionURL());
        metadata.put("_lw_sharepoint_site_oi", webInput.parentSiteObjectIdentities());
        // Unlike view_url and the file ref URLs below, this value is taken from input.url as is,
        // with no web application prefix.
        metadata.put("url_s", context.input().url(listItem));
        metadata.put("view_url", formatUrlField(webappUrl, context.input().viewUrl(listItem)));
        metadata.put("file_dir_ref_url", formatUrlField(webappUrl, listItem.fileDirRef));
        metadata.put("file_ref_url", formatUrlField(webappUrl, listItem.fileRef));
        metadata.put("authorValue", listItem.authorValue());
        metadata.put("authorEmail", listItem.authorEmail());
        metadata.put("editorValue", listItem.editorValue());
        metadata.put("editorEmail", listItem.editorEmail());
        metadata.put("fileType", listItem.fileX0020Type);
        // Size is added only when present, so the "size" key is missing rather than null.
        Optional.ofNullable(listItem.fileX0020Size).ifPresent(d -> metadata.put("size", d.getSize()));
        // created and modified are added only when the SPDate yields a date, so a value that
        // cannot be parsed drops the key.
        Optional.ofNullable(listItem.created).flatMap(SPDate::date).ifPresent(d -> metadata.put("created", d));
        Optional.ofNullable(listItem.modified).flatMap(SPDate::date).ifPresent(d -> metadata.put("modified", d));
        Optional.ofNullable(listItem.lastX0020Modified).ifPresent(d-> metadata.put("lastX0020Modified", d));
        Optional.ofNullable(listItem.createdX0020Date).ifPresent(d-> metadata.put("createdX0020Date", d));
        Optional.ofNullable(listItem.sMLastModifiedDate).ifPresent(d-> metadata.put("sMLastModifiedDate", d));
    }

    private String formatUrlField(String webappUrl, String path) {
        if (Strings.isNullOrEmpty(path)) {
            return "";
        }
        return String.format("%s%s", webappUrl, path);
    }
}
