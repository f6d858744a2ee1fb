/*
 * Emits a list item as a metadata document and then, when the validator allows attachments, emits
 * each attachment through the attachment processor. Attachment URLs come either from the
 * attachments already listed on the item, joined to the web application URL, or from a separate
 * request to the list item client. Every attachment receives the item's id, its fields and its
 * single ACL, so attachments inherit the item's permission.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.items;

import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SPListItemClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.attachments.AttachmentSharedProcessor;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context.ListItemContext;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.ObjectTypeValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.attachments.AttachmentCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListItemDocumentProcessor {

    private final AttachmentSharedProcessor attachmentProcessor;

    private final SPListItemClient itemClient;

    private final ObjectTypeValidator objectTypeValidator;
    private final ListItemSharedProcessor itemSharedProcessor;

    @Inject
    public ListItemDocumentProcessor(SPListItemClient itemClient,
                                     ListItemSharedProcessor itemSharedProcessor,
                                     AttachmentSharedProcessor attachmentProcessor,
                                     ObjectTypeValidator objectTypeValidator) {
        this.attachmentProcessor = attachmentProcessor;
        this.itemClient = itemClient;
        this.objectTypeValidator = objectTypeValidator;
        this.itemSharedProcessor = itemSharedProcessor;
    }

    public void emitListItemDocument(ListItemContext context, List<String> parentIds, boolean fetchAttachments)
            throws SharePointClientException {

        ListItem listItem = context.listItem();

        ListItemPageInput listItemPageInput = context.input();

        String url = listItemPageInput.url(listItem);

        Map<String, Object> metadata = itemSharedProcessor.buildFields(context, parentIds);
        // The numeric id is read once and reused both for the attachment request and for every
        // attachment input.
        long itemId = listItem.spId().longValue();
        // The item document is emitted before any attachment check, so it is sent even when
        // attachments are disabled.
        context.emitter().emitDocument(() -> buildDocument(context, metadata));
        // When the validator disallows attachments, the method stops after the item document and
        // only logs the item URL.
        if (!objectTypeValidator.shouldFetchTypeAttachment()) {
            log.info("Attachments for item {} will not be retrieved", url);
            return;
        }

        // Only when fetching is requested and the item reports attachments is the server asked;
        // otherwise each server-relative URL already on the item is prefixed with the web
        // application URL with no separator added.
        if (!fetchAttachments || !listItem.hasAttachments()) {
            // Use the attachments already listed on the item
            List<String> attachments = listItem.attachments()
                                               .stream()
                                               .map(attachment -> String.format("%s%s",
                                                                                listItemPageInput
                                                                                        .webInput()
                                                                                        .webApplication(),
                                                                                attachment.serverRelativeUrl))
                                               .collect(Collectors.toList());
            fetchAttachment(context, itemId, metadata, attachments);
            return;
        }

        // The list's relative path is passed in the server-relative URL position, together with
        // the item's numeric id.
        List<String> attachments = requestAttachments(listItemPageInput.webInput().siteCollectionURL(),
                                                      listItemPageInput.webInput().siteUrl(),
                                                      listItemPageInput.listRelativePath(), itemId);

        fetchAttachment(context, itemId, metadata, attachments);

    }

    private List<String> requestAttachments(String siteCollectionUrl, String siteUrl, String serverRelativeUrl, long itemId)
            throws SharePointClientException {
        return itemClient.getListItemAttachments(siteCollectionUrl, siteUrl, serverRelativeUrl, itemId);
    }

    /**
     * Each URL becomes its own crawl input built from the item's page input, and the inputs are
     * emitted in list order through the item's emitter; an empty list emits nothing.
     */
    public void fetchAttachment(ListItemContext context,
                                long itemId,
                                Map<String, Object> metadata,
                                List<String> attachments) {
        attachments.stream()
                   .forEach(attachment -> {
                       AttachmentCrawlInput attachmentCrawlInput =
                               AttachmentCrawlInput
                                       .builder(context.input())
                                       .itemId(itemId)
                                       .metadata(metadata)
                                       .attachmentUrl(attachment)
                                       .permissions(Collections.singletonList(context.currentInheritsRolesFrom().aclPermission()))
                                       .build();

                       attachmentProcessor
                               .emitAttachment(context.emitter(), attachmentCrawlInput);
                   });
    }

    /**
     * The document id comes from the item id and the parent id from the page input, with one ACL
     * from the item's current role-inheritance source and the fields merged in.
     */
    private TypedDocument buildDocument(ListItemContext itemContext, Map<String, Object> metadata) {
        ListItemPageInput input = itemContext.input();
        return TypedDocumentBuilder.builder()
                                   .id(input.buildDocumentId(itemContext.itemId()))
                                   .parentId(input.parentId())
                                   .acls(Collections.singletonList(itemContext.currentInheritsRolesFrom().aclPermission()))
                                   .fields(c -> c.merge(metadata))
                                   .metadata(input.toItemMetadata())
                                   .build();
    }

}
