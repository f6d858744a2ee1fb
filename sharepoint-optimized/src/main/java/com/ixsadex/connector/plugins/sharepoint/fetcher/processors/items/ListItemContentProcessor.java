/*
 * Decides whether a list item's file body is downloaded, then emits the item either as content
 * with an input stream or as a document without a body. emitListItemContent gets the field map
 * from the shared processor and runs the exclusion checks, which write their reason into that same
 * map. Only when nothing excluded the item does it turn the file reference into a download URL.
 * emitDocumentListItem then streams the file and emits content, or emits a plain document when
 * there is no URL or the debug flag asks for metadata only. Both paths mark the context as
 * emitted.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items;

import com.google.common.collect.Lists;
import com.ixsadex.connector.plugins.sharepoint.client.FilesClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.ListItemContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ContentTypeMapper;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.connectors.components.processor.model.builder.TypedInputStreamContentBuilder;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * The class ListItemContentProcessor includes all the things that you need to fetch the content of fileType items
 */

@Slf4j
public class ListItemContentProcessor {
    private final SharepointConfig config;

    private final AuthChecker authChecker;
    private final FilesClient filesClient;
    private final ListItemSharedProcessor sharedProcessor;
    private final ContentTypeMapper contentTypeMapper;


    @Inject
    public ListItemContentProcessor(SharepointConfig config, FilesClient filesClient, ListItemSharedProcessor sharedProcessor, ContentTypeMapper contentTypeMapper, AuthChecker authChecker) {
        this.config = config;
        this.authChecker = authChecker;
        this.filesClient = filesClient;
        this.contentTypeMapper = contentTypeMapper;
        this.sharedProcessor = sharedProcessor;
    }

    public void emitListItemContent(ListItemContext itemContext, List<String> parentIds) throws SharePointClientException {
        final ListItem listItem = itemContext.listItem();
        final ListItemPageInput listItemPageInput = itemContext.input();

        // excludeFromDownload writes its reason into this map, so the map must exist before the
        // checks run. The same map ends up in the emitted document's fields and metadata.
        Map<String, Object> metadata = sharedProcessor.buildFields(itemContext,parentIds);

        // Only the first reason that matches is recorded: link first, then extension, then size.
        boolean excluded = excludeFromDownload(metadata, listItemPageInput.url(listItem), listItem.fileX0020Size.getSize());

        // A null URL, whether from an exclusion or a missing fileRef, sends emitDocumentListItem
        // down the metadata-only path.
        String downloadUrl = !excluded ? listItemDownloadUrl(listItemPageInput.webInput().siteCollectionURL(), itemContext.listItem().fileRef): null;

        emitDocumentListItem(itemContext, downloadUrl, metadata);
    }


    private void emitDocumentListItem(ListItemContext itemContext, String downloadUrl, Map<String, Object> metadata) throws SharePointClientException {
        TypedEmitter context = itemContext.emitter();
        // The file is streamed only when a URL exists and the debug onlyFetchMetadata flag is off.
        // Otherwise the item is still emitted, as a document without a body.
        if (downloadUrl != null && !config.properties().debug().onlyFetchMetadata()) {
            try {
                InputStream is = filesClient.getFile(downloadUrl);
                // The stream is opened before emitting, and the supplier captures that
                // already-open stream for buildContent.
                context.emitContentOrThrow(() -> this.buildContent(itemContext, metadata, is));
                // This runs only after emitContentOrThrow returns, so a failed emit leaves the
                // flag false.
                itemContext.markDocumentEmitted();
            } catch (ContentEmitException e) {
                // Emit failures become a client exception with status 500 that keeps only the
                // message.
                throw new SharePointClientException(500, e.getMessage());
            } catch (IOException e) {
                // I/O failures while fetching or emitting are wrapped in an unchecked exception
                // instead.
                throw new SharepointRuntimeException("Error fetching item", e);
            }
        } else {
            context.emitDocument(() -> buildDocument(itemContext, metadata));
            itemContext.markDocumentEmitted();
        }
    }

    /**
     * The checks run in a fixed order and stop at the first hit: a link item, then an extension
     * rule applied to the item URL, then the size limits. The reason is stored under
     * _lw_contents_excluded_s. For example, an oversized .pdf with pdf excluded is reported as
     * "excluded extension", not "file size".
     */
    private boolean excludeFromDownload(Map<String, Object> metadata, String url, long size) {
        boolean excluded = false;
        String contentTypeName = (String)metadata.get("contentTypeName_s");
        if(isLink(contentTypeName,metadata)) {
            metadata.put("_lw_contents_excluded_s", "link to another document");
            excluded = true;
        }else if (isFileExtensionContentsExcluded(url)) {
            metadata.put("_lw_contents_excluded_s", "excluded extension");
            excluded = true;
        } else if (isFileSizeDisallowed(size)) {
            metadata.put("_lw_contents_excluded_s", "file size");
            excluded = true;
        }
        return excluded;
    }

    /**
     * Builds the document without a body. The id comes from the item id, plus the input's parent
     * id, ACLs from the inherited permissions object, and the full field map as fields. The
     * metadata holds the input's item metadata with the output of deleteMatchFields merged over
     * it.
     */
    private TypedDocument buildDocument(ListItemContext itemContext, Map<String, Object> fields) {
        final ListItemPageInput input = itemContext.input();
        return TypedDocumentBuilder.builder()
                .id(input.buildDocumentId(itemContext.itemId()))
                .parentId(input.parentId())
                .acls(SharepointUtil.buildAcls(config, itemContext.currentInheritsRolesFrom()))
                .fields(c -> c.merge(fields))
                .metadata(c -> {
                            input.toItemMetadata().accept(c);
                            c.merge(ListItemSharedProcessor.deleteMatchFields(fields));
                        }
                )
                .build();
    }


    /**
     * Has the same shape as buildDocument, plus a content type mapped from the item's file type
     * and the downloaded stream. Keep the two in step so both kinds of output carry the same id,
     * parent and ACLs.
     */
    private TypedInputStreamContent buildContent(ListItemContext itemContext,
                                                 Map<String, Object> fields, InputStream inputStream) {
        final ListItemPageInput input = itemContext.input();
        return TypedInputStreamContentBuilder.builder()
                .id(input.buildDocumentId(itemContext.itemId()))
                .parentId(input.parentId())
                .acls(SharepointUtil.buildAcls(config, itemContext.currentInheritsRolesFrom()))
                .fields(c -> c.merge(fields))
                .metadata(c -> {
                            input.toItemMetadata().accept(c);
                            c.merge(ListItemSharedProcessor.deleteMatchFields(fields));
                        }
                )
                .contentType(contentTypeMapper.contentType(itemContext.fileType()))
                .inputStream(inputStream)
                .build();
    }

    // -------------------- Url builder --------------------

    private String listItemDownloadUrl(String siteCollectionUrl, String fileRef) {
        // With no file reference there is nothing to download, and the null makes the item fall
        // back to a document without a body.
        if (fileRef == null) {
            return null;
        }
        // The URL form depends on whether app-only authentication is in use, which is passed as
        // the oAuth flag.
        return FileDownloadUrl.builder()
                .siteCollectionUrl(siteCollectionUrl)
                .filePath(fileRef)
                .oAuth(authChecker.isAppOnlyAuth())
                .build()
                .downloadUrl();
    }

    // -------------------- File --------------------

    private boolean isFileExtensionContentsExcluded(final String origUri) {
        // When the include list has any entries, it takes precedence and the exclude list is
        // ignored completely.
        final SharepointConfig.Properties props = config.properties();
        // A null setting counts as empty. Each set entry may itself hold several comma-separated
        // extensions.
        Set<String> includeContentsExtensions = props.webApplication().includeContentsExtensions() == null ? Collections.emptySet() : props.webApplication().includeContentsExtensions();
        final String[] includeFileContentsFileExtensions
                = splitOnCommas(includeContentsExtensions).toArray(new String[0]);

        // In exclude mode, the file is excluded when its URL ends with any listed extension.
        if (includeFileContentsFileExtensions.length == 0) {
            Set<String> excludeContentsExtensions = props.webApplication().excludeContentsExtensions() == null ?  Collections.emptySet() : props.webApplication().excludeContentsExtensions();
            final String[] excludeFileContentsFileExtensions
                    = splitOnCommas(excludeContentsExtensions).toArray(new String[0]);
            for (String excludeFileContentsFileExtension : excludeFileContentsFileExtensions) {
                excludeFileContentsFileExtension = StringUtils.trim(excludeFileContentsFileExtension);
                // An entry without a dot gets one prefixed, so "pdf" and ".pdf" both match
                // "report.PDF" because case is ignored. An entry that already contains a dot, such
                // as "tar.gz", is used as written.
                if (excludeFileContentsFileExtension.indexOf('.') == -1) {
                    excludeFileContentsFileExtension = "." + excludeFileContentsFileExtension;
                }
                if (StringUtils.isNotBlank(excludeFileContentsFileExtension)) {
                    if (StringUtils.endsWithIgnoreCase(origUri, excludeFileContentsFileExtension)) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            // In include mode, the file is kept only when its URL ends with a listed extension.
            // Any other file is excluded.
            for (String includeFileContentsFileExtension : includeFileContentsFileExtensions) {
                includeFileContentsFileExtension = StringUtils.trim(includeFileContentsFileExtension);
                if (includeFileContentsFileExtension.indexOf('.') == -1) {
                    includeFileContentsFileExtension = "." + includeFileContentsFileExtension;
                }
                if (StringUtils.isNotBlank(includeFileContentsFileExtension)) {
                    if (StringUtils.endsWithIgnoreCase(origUri, includeFileContentsFileExtension)) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * A null, zero or negative size is never disallowed. Each limit applies only when it is above
     * -1, and limits are compared after intValue(). Example: with max 1000 and min -1, a size of
     * 1500 gives true and a size of 800 gives false.
     */
    private boolean isFileSizeDisallowed(final Long fileSize) {
        final SharepointConfig.Properties props = config.properties();
        return fileSize != null && fileSize > 0
                && ((props.sizeLimitProperties().maxSizeBytes().intValue() > -1 && fileSize > props.sizeLimitProperties().maxSizeBytes().intValue())
                || (props.sizeLimitProperties().minSizeBytes().intValue() > -1 && fileSize < props.sizeLimitProperties().minSizeBytes().intValue()));
    }

    /**
     * An item counts as a link when its content type name contains "link" in any case and the map
     * holds URL.Url_s. containsIgnoreCase returns false for a null name.
     */
    private boolean isLink(String contentTypeName, Map<String, Object> metadata){
        return StringUtils.containsIgnoreCase(contentTypeName, "link") &&
                metadata !=null && metadata.containsKey("URL.Url_s");
    }

    /**
     * Splits every entry on commas without trimming, and the callers trim each piece. Example:
     * {"pdf, docx"} yields ["pdf", " docx"].
     */
    private List<String> splitOnCommas(Set<String> extList) {
        if(extList == null){
            return null;
        }
        List<String> res = Lists.newArrayList();

        for (String ext : extList) {
            Collections.addAll(res,ext.split(","));
        }

        return res;
    }
}
