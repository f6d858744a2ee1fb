/*
 * Provides the helpers shared by list item emission: optional taxonomy expansion, resolving an
 * item's parent folders into formatted GUIDs, and building the field map of an emitted item.
 * buildFields layers the item's converted JSON, the inherited-permissions url, the connector's
 * _lw_ and url fields, and the item's additional fields, with each later put overriding earlier
 * keys, before normalizing the map. deleteMatchFields takes such a field map and keeps only the
 * keys an update or delete uses to match the indexed record. A missing parent folder does not fail
 * the item: it is reported on a loss line and the folders found up to that point are still used.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.ListItemContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ListRootPath;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ParentChain;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ParentFoldersResolver;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.TaxonomyResolver;
import com.ixsadex.connector.plugins.sharepoint.helper.LossReason;
import com.ixsadex.connector.plugins.sharepoint.helper.SharepointLogLines;
import com.ixsadex.connector.plugins.sharepoint.helper.SiteUrls;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.JsonFieldConverter;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.TypedEmitter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListItemSharedProcessor {

    private final TaxonomyResolver taxonomyResolver;
    private final ParentFoldersResolver parentFoldersResolver;
    /**
     * Read once at construction, so the taxonomy switch stays fixed for this instance's lifetime.
     */
    private final boolean fetchTaxonomies;

    @Inject
    public ListItemSharedProcessor(
        SharepointConfig config,
        ParentFoldersResolver parentFoldersResolver,
        TaxonomyResolver taxonomyResolver
    ) {
        this.parentFoldersResolver = parentFoldersResolver;
        this.taxonomyResolver = taxonomyResolver;
        this.fetchTaxonomies = config.properties().fetchTaxonomies();
    }

    // fields an update/delete carries to match the indexed record
    private static final List<String> DELETE_MATCH_KEYS = List.of(
        "_lw_sharepoint_listitem_guid_ss", "_lw_web_guid_s", "_lw_site_guid_s",
        "_lw_list_guid_s", "_lw_item_id_d"
    );

    public void expandTaxonomy(String siteCollectionUrl, ListItem listItem) {
        if (fetchTaxonomies) {
            taxonomyResolver.expandTaxonomyFields(siteCollectionUrl, listItem);
        }
    }

    /**
     * Items at the list root return an empty list without walking. Otherwise each folder in the
     * walked chain is mapped to a GUID from the list GUID and the folder's id as a long, and
     * longValue needs that id to be non-null.
     */
    public List<String> getParentItems(TypedEmitter ctx, ListItemPageCrawlInput listPageInput, ListItem listItem) throws
        SharePointClientException {
        if (!isWithinFolder(listPageInput, listItem)) return Collections.emptyList();
        ParentChain chain = parentFoldersResolver.walk(listItem, listPageInput);
        // A cut-short chain is logged but not thrown. The returned list then holds only the
        // folders resolved before the missing one.
        if (chain.cutShort()) {
            parentFolderNotFound(ctx, listPageInput, listItem, chain.missingFolder());
        }
        return chain.folders().stream()
            .map(item -> SharepointUtil.formatListItemObjectGUID(listPageInput.listInput().listGuid(),
                item.spId().longValue()))
            .collect(Collectors.toList());
    }

    private static void parentFolderNotFound(TypedEmitter ctx, ListItemPageCrawlInput listPageInput, ListItem listItem, String missingFolder) {
        // The whole body is guarded, so a failure while writing the line never escapes
        // getParentItems into the item's processing.
        try {
            Double id = listItem.spId();
            // url() may throw: resolved before the line opens
            String url;
            try {
                url = listPageInput.url(listItem);
            } catch (RuntimeException e) {
                url = null;
            }
            SharepointLogLines.loss(LossReason.PARENT_FOLDER_NOT_FOUND,
                    listPageInput.listInput().listGuid(), SiteUrls.webUrl(listPageInput))
                // null-safe: ctx may be null
                .runId(ctx == null ? null : ctx.getJobRunId())
                .item(id == null ? null : String.valueOf(id.longValue()))
                .url(url)
                .folder(missingFolder)
                .log(log);
        } catch (RuntimeException e) {
            log.debug("Could not write the parent folder loss line", e);
        }
    }

    /**
     * A null fileDirRef throws NullPointerException here. Through fetchListItem that reaches
     * processListItem, and the item ends up counted as errored.
     */
    private boolean isWithinFolder(ListItemPageCrawlInput listPageInput, ListItem listItem) {
        // without a directory there is no folder to be within: treated as a contract violation
        Objects.requireNonNull(listItem.fileDirRef, "The list item has no directory");

        return !ListRootPath.isRoot(listItem.fileDirRef, listPageInput.listRelativePath());
    }

    /**
     * Order matters because every put overrides earlier keys. The converted item comes first, then
     * the inherits url and the _lw_ fields, and the additional fields override them all. The
     * context must carry a non-null currentInheritsRolesFrom, or this line throws.
     */
    public Map<String, Object> buildFields(ListItemContext context, List<String> parentIds) {
        Map<String, Object> metadata = JsonFieldConverter.objectToMap(context.listItem());
        metadata.put("_lw_inherits_from_relative_url", context.currentInheritsRolesFrom().relativeUrl());
        addLWFields(context, metadata, parentIds);
        Map<String, Object> additionalFields = context.listItem().getAdditionalFields();
        if (additionalFields != null) metadata.putAll(additionalFields);
        return SharepointUtil.getNormalizedMetadata(metadata);
    }

    /**
     * The subset of {@code fields} an update/delete must carry to match the index record:
     * only the keys of {@code DELETE_MATCH_KEYS} that are present.
     */
    public static Map<String, Object> deleteMatchFields(Map<String, Object> fields) {
        // containsKey is used, so a key present with a null value is copied as null, while an
        // absent key stays absent. An empty input yields an empty map.
        Map<String, Object> result = new HashMap<>();
        for (String key : DELETE_MATCH_KEYS) {
            if (fields.containsKey(key)) {
                result.put(key, fields.get(key));
            }
        }
        return result;
    }

    /**
     * Writes the connector fields straight into the passed map, replacing any same-named keys that
     * came from the converted item.
     */
    private void addLWFields(ListItemContext context, Map<String, Object> metadata, List<String> parentIds) {
        WebInput webInput = context.input().listInput().webInput();
        String webappUrl = context.input().webInput().webApplication();
        ListItem listItem = context.listItem();
        List<String> parentSiteDescs = Lists.newArrayList();

        // Predefined fields
        metadata.put("_lw_sharepoint_site_collection_oi", webInput.siteCollectionObjectIdentity());
        metadata.put("_lw_parent_site_title", webInput.parentSiteObjectIdentities());
        metadata.put("_lw_parent_site_desc", parentSiteDescs);
        metadata.put("_lw_guid", context.listItemId());
        metadata.put("_lw_sp_object_type", SharepointObjectType.LIST_ITEM.getName());

        // A set, so the parents plus the item's own id lose duplicates and order. Parents [A, B]
        // with item C give {A, B, C}.
        Set<String> parentGuids = new HashSet<>(parentIds);
        parentGuids.add(context.listItemId());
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

        // Url fields
        metadata.put("url_s", context.input().url(listItem));
        // Each url field is the web application url followed by the path; a null or empty path
        // gives an empty string rather than the bare web application url.
        metadata.put("view_url", formatUrlField(webappUrl, context.input().viewUrl(listItem)));
        metadata.put("file_dir_ref_url", formatUrlField(webappUrl, listItem.fileDirRef));
        metadata.put("file_ref_url", formatUrlField(webappUrl, listItem.fileRef));

        // SP values
        // Editor/author values and email
        metadata.put("authorValue", listItem.authorValue());
        metadata.put("authorEmail", listItem.authorEmail());
        metadata.put("editorValue", listItem.editorValue());
        metadata.put("editorEmail", listItem.editorEmail());

        // typing
        metadata.put("fileType", listItem.fileX0020Type);
        // For the size, created and modified keys, nothing is added when the source value is null.
        // Created and modified are also left out when SPDate yields no date.
        Optional.ofNullable(listItem.fileX0020Size)
            .ifPresent(d -> metadata.put("size", d.getSize()));
        Optional.ofNullable(listItem.created)
            .flatMap(SPDate::date)
            .ifPresent(d -> metadata.put("created", d));
        Optional.ofNullable(listItem.modified)
            .flatMap(SPDate::date)
            .ifPresent(d -> metadata.put("modified", d));
        Optional.ofNullable(listItem.lastX0020Modified)
            .ifPresent(d -> metadata.put("lastX0020Modified", d));
        Optional.ofNullable(listItem.createdX0020Date)
            .ifPresent(d -> metadata.put("createdX0020Date", d));
        Optional.ofNullable(listItem.sMLastModifiedDate)
            .ifPresent(d -> metadata.put("sMLastModifiedDate", d));
    }

    /**
     * Plain concatenation with no separator added: web application "a" and path "/b" give "a/b",
     * so the path must carry its own leading slash.
     */
    private String formatUrlField(String webappUrl, String path) {
        if (Strings.isNullOrEmpty(path)) return "";
        return String.format("%s%s", webappUrl, path);
    }
}
