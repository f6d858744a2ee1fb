/*
 * Emits a list item as a document without a body, then emits one attachment for each URL in a
 * given list. The attachment URLs come either from the item's page response, prefixed with the web
 * application value, or from a separate request when listAttachments finds that the item has
 * attachments. That request needs the list's relative path, which falls back to cached list
 * metadata when the page input lacks it. Each attachment goes to the attachment processor with the
 * item's field map and ACLs.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items;

import com.ixsadex.connector.plugins.sharepoint.client.SPListItemClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointItemRequestException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.attachments.AttachmentSharedProcessor;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.ListItemContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.CachedListStorage;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.ObjectTypeValidator;
import com.ixsadex.connector.plugins.sharepoint.input.attachments.AttachmentCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * The class ListItemDocumentProcessor emits list items as documents, together with their attachments
 */
@Slf4j
public class ListItemDocumentProcessor {

    /**
     * Serves as the operation label on exceptions thrown when the list path cannot be resolved.
     */
    private static final String RESOLVE_LIST_PATH = "resolve the list path";
    private final AttachmentSharedProcessor attachmentProcessor;
    private final SPListItemClient itemClient;
    private final ObjectTypeValidator objectTypeValidator;
    private final ListItemSharedProcessor itemSharedProcessor;
    private final SharepointConfig config;
    private final CachedListStorage listStorage;

    @Inject
    public ListItemDocumentProcessor(SPListItemClient itemClient, ListItemSharedProcessor itemSharedProcessor, AttachmentSharedProcessor attachmentProcessor, ObjectTypeValidator objectTypeValidator, SharepointConfig config, CachedListStorage listStorage) {
        this.attachmentProcessor = attachmentProcessor;
        this.itemClient = itemClient;
        this.objectTypeValidator = objectTypeValidator;
        this.itemSharedProcessor = itemSharedProcessor;
        this.config = config;
        this.listStorage = listStorage;

    }

    public void emitListItemDocument(ListItemContext context, List<String> parentIds) {
        // Uses the attachments embedded in the page response, which is an empty list when
        // attachment fetching is disabled.
        emitListItemDocument(context, parentIds, attachmentsOfPageResponse(context));
    }

    public void emitListItemDocument(ListItemContext context, List<String> parentIds, List<String> attachments) {
        final ListItem listItem = context.listItem();

        Map<String, Object> metadata = itemSharedProcessor.buildFields(context, parentIds);
        long itemId = listItem.spId().longValue();

        // The item document is emitted and marked before any attachment, so the flag is set even
        // if an attachment fails later.
        context.emitter().emitDocument(() -> buildDocument(context, metadata));
        context.markDocumentEmitted();

        // The same field map built for the item is carried into every attachment input.
        fetchAttachment(context, itemId, metadata, attachments);
    }

    public List<String> listAttachments(ListItemContext context) throws SharepointItemRequestException {
        final ListItem listItem = context.listItem();
        final ListItemPageInput listItemPageInput = context.input();
        // A separate request is made only when attachments are enabled and the item reports having
        // them. In every other case the page response list is used, and it is empty when
        // attachments are disabled.
        if (objectTypeValidator.shouldFetchTypeAttachment() && listItem.hasAttachments()){
            long itemId = listItem.spId().longValue();
            return itemClient.getListItemAttachments(listItemPageInput.webInput().siteCollectionURL(), listItemPageInput.webInput().siteUrl(), listPath(listItemPageInput, itemId), itemId);

        }
        return attachmentsOfPageResponse(context);
    }

    /**
     * Prefers the path on the page input. When that path is blank, it looks the list up by GUID in
     * the cached storage. A lookup failure, a missing list and a blank path are all thrown as
     * SharepointItemRequestException, labelled with RESOLVE_LIST_PATH and the item id.
     */
    private String listPath(ListItemPageInput listItemPageInput, long itemId) throws SharepointItemRequestException {
        String path = listItemPageInput.listRelativePath();
        if (isBlank(path)) {
            String siteUrl = listItemPageInput.webInput().siteUrl();
            final String listGuid = listItemPageInput.listInput().listGuid();
            final SPList list;
            try {
                list = listStorage.getListMetadataForGuid(listItemPageInput.webInput().siteCollectionURL(), siteUrl, listGuid);
                // A null list is treated like a list with no path and fails in the check below.
                path = list == null ? null : list.listRelativePath();
            } catch (Exception e) {
                log.debug("Could not get the list to resolve its path, siteUrl={}, listGuid={}", siteUrl, listGuid, e);
                throw SharepointItemRequestException.from(RESOLVE_LIST_PATH, siteUrl, listGuid, String.valueOf(itemId), e);
            }
            if (isBlank(path)) {
                log.warn("The list has no path, siteUrl={}, listGuid={}, itemId={}", siteUrl, listGuid, itemId);
                IllegalStateException e = new IllegalStateException("the list has no path");
                throw SharepointItemRequestException.from(RESOLVE_LIST_PATH, siteUrl, listGuid, String.valueOf(itemId), e);
            }
        }
        return path;
    }

    /**
     * Whitespace-only text counts as blank, so "  " is treated as no path at all.
     */
    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private List<String> attachmentsOfPageResponse(ListItemContext context) {
        final ListItem listItem = context.listItem();
        final ListItemPageInput listItemPageInput = context.input();
        if (!objectTypeValidator.shouldFetchTypeAttachment()) {
            log.info("Attachments for item {} will not be retrieved", listItemPageInput.url(listItem));
            return Collections.emptyList();
        }
        // Each attachment's server-relative URL is appended directly to the web application value,
        // with no separator added.
        return listItem.attachments().stream().map(attachment -> String.format("%s%s", listItemPageInput.webInput().webApplication(), attachment.serverRelativeUrl)).collect(Collectors.toList());
    }

    /**
     * Builds one crawl input for each URL, carrying the item id, the shared field map and ACLs
     * from the inherited permissions, and emits it through the context's emitter. An empty list
     * emits nothing.
     */
    public void fetchAttachment(ListItemContext context, long itemId, Map<String, Object> metadata, List<String> attachments) {
        attachments.stream().forEach(attachment -> {
            AttachmentCrawlInput attachmentCrawlInput = AttachmentCrawlInput.builder(context.input())
                    .itemId(itemId)
                    .metadata(metadata)
                    .attachmentUrl(attachment)
                    .permissions(SharepointUtil.buildAcls(config, context.currentInheritsRolesFrom()))
                    .build();

            attachmentProcessor.emitAttachment(context.emitter(), attachmentCrawlInput);
        });
    }

    /**
     * Has the same shape as the body-less document in ListItemContentProcessor: an id from the
     * item, the parent id, ACLs, all fields, and item metadata with the output of
     * deleteMatchFields merged over it.
     */
    private TypedDocument buildDocument(ListItemContext itemContext, Map<String, Object> metadata) {
        final ListItemPageInput input = itemContext.input();
        return TypedDocumentBuilder.builder()
                .id(input.buildDocumentId(itemContext.itemId()))
                .parentId(input.parentId())
                .acls(SharepointUtil.buildAcls(config, itemContext.currentInheritsRolesFrom()))
                .fields(c -> c.merge(metadata))
                .metadata(c -> {
                            input.toItemMetadata().accept(c);
                            c.merge(ListItemSharedProcessor.deleteMatchFields(metadata));
                        }
                )
                .build();
    }
}
