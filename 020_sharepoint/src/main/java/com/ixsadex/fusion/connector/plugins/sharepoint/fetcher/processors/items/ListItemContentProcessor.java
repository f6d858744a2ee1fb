/*
 * Emits one SharePoint list item either as a metadata-only document or as metadata plus its
 * downloaded file content. Fields come from the shared processor, and the exclusion checks may
 * write a reason into those fields and suppress the download URL. With no URL, or when the debug
 * setting asks for metadata only, a plain document is emitted; otherwise the file is fetched
 * through the files client and emitted as a content stream. Extension filters and size limits are
 * read from the configuration on every check.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.items;

import com.google.common.collect.Lists;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.connectors.components.processor.model.builder.TypedInputStreamContentBuilder;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.FilesClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context.ListItemContext;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.ContentTypeMapper;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ListItemContentProcessor {

    private final SharepointConfig config;
    private final AuthChecker authChecker;
    private final FilesClient filesClient;
    private final ListItemSharedProcessor sharedProcessor;
    private final ContentTypeMapper contentTypeMapper;

    @Inject
    public ListItemContentProcessor(SharepointConfig config,
                                    FilesClient filesClient,
                                    ListItemSharedProcessor sharedProcessor,
                                    ContentTypeMapper contentTypeMapper, AuthChecker authChecker) {
        this.config = config;
        this.authChecker = authChecker;
        this.filesClient = filesClient;
        this.contentTypeMapper = contentTypeMapper;
        this.sharedProcessor = sharedProcessor;
    }

    public void emitListItemContent(ListItemContext itemContext, List<String> parentIds) throws
                                                                                              SharePointClientException {
        ListItem listItem = itemContext.listItem();
        ListItemPageInput listItemPageInput = itemContext.input();
        Map<String, Object> metadata = sharedProcessor.buildFields(itemContext, parentIds);
        String downloadUrl = null;

        // The checks write into the same mutable metadata map that is emitted below, so an
        // exclusion reason ends up among the document's fields.
        boolean excluded = excludeFromDownload(metadata, listItemPageInput.url(listItem), listItem.fileX0020Size.getSize());
        if (!excluded) {
            // A null fileRef also leaves the URL null, which leads to a metadata-only document
            // just as an exclusion does.
            downloadUrl = listItemDownloadUrl(listItemPageInput.webInput().siteCollectionURL(),
                    itemContext.listItem().fileRef);
        }
        emitDocumentListItem(itemContext, downloadUrl, metadata);

    }

    private void emitDocumentListItem(ListItemContext itemContext, String downloadUrl, Map<String, Object> metadata)
            throws SharePointClientException {
        TypedEmitter context = itemContext.emitter();
        // The debug metadata-only setting wins even over a valid URL, so in that mode no file is
        // requested at all.
        if (downloadUrl == null || config.properties().debug().onlyFetchMetadata()) {
            context.emitDocument(() -> buildDocument(itemContext, metadata));
        } else {
            try {
                // The stream is opened before the emit call and passed into the built content;
                // this method does not close it.
                InputStream is = filesClient.getFile(downloadUrl);

                context.emitContentOrThrow(() -> buildContent(itemContext, metadata, is));
            } catch (ContentEmitException e) {
                // Emit failures surface as a checked client exception with status 500 that carries
                // only the message, while IO errors from the fetch become an unchecked exception.
                throw new SharePointClientException(500, e.getMessage());
            } catch (IOException e) {
                throw new SharepointRuntimeException("Error fetching item", e);
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first match, so only one reason is recorded:
     * link, then extension, then size. For example, a link item whose URL also has an excluded
     * extension is tagged only as a link.
     */
    private boolean excludeFromDownload(Map<String, Object> metadata, String url, long size) {
        boolean excluded = false;
        String contentTypeName = (String) metadata.get("contentTypeName_s");
        if (isLink(contentTypeName, metadata)) {
            metadata.put("_lw_contents_excluded_s", "link to another document");
            excluded = true;
        } else if (isFileExtensionContentsExcluded(url)) {
            metadata.put("_lw_contents_excluded_s", "excluded extension");
            excluded = true;

        } else if (isFileSizeDisallowed(size)) {
            metadata.put("_lw_contents_excluded_s", "file size");
            excluded = true;
        }

        return excluded;
    }

    /**
     * The single ACL comes from the item's current role-inheritance source, and the given fields
     * are merged into the document's fields.
     */
    private TypedDocument buildDocument(ListItemContext itemContext, Map<String, Object> fields) {
        ListItemPageInput input = itemContext.input();
        return TypedDocumentBuilder.builder()
                .id(input.buildDocumentId(itemContext.itemId()))
                .parentId(input.parentId())
                .acls(Collections.singletonList(itemContext.currentInheritsRolesFrom().aclPermission()))
                .fields(c -> c.merge(fields))
                .metadata(input.toItemMetadata())
                .build();
    }

    /**
     * Matches buildDocument field for field, and adds the content type mapped from the item's file
     * type plus the downloaded stream.
     */
    private TypedInputStreamContent buildContent(ListItemContext itemContext, Map<String, Object> fields,
                                                 InputStream inputStream) {
        ListItemPageInput input = itemContext.input();
        return TypedInputStreamContentBuilder.builder()
                .id(input.buildDocumentId(itemContext.itemId()))
                .parentId(input.parentId())
                .acls(Collections.singletonList(itemContext.currentInheritsRolesFrom().aclPermission()))
                .fields(c -> c.merge(fields))
                .metadata(input.toItemMetadata())
                .contentType(contentTypeMapper.contentType(itemContext.fileType()))
                .inputStream(inputStream)
                .build();
    }

    /**
     * The auth mode is read from the checker on each call, so a change in it affects the next URL
     * built.
     */
    private String listItemDownloadUrl(String siteCollectionUrl, String fileRef) {
        if (fileRef == null) {
            return null;
        }
        return FileDownloadUrl
                .builder()
                .siteCollectionUrl(siteCollectionUrl)
                .filePath(fileRef)
                .oAuth(authChecker.isAppOnlyAuth())
                .build()
                .downloadUrl();
    }

    /**
     * A non-empty include list overrides the exclude list entirely: the item is excluded unless
     * its URL ends with one of the included extensions. With no include entries, it is excluded
     * only when the URL ends with an excluded extension. Matching ignores case in both branches.
     */
    private boolean isFileExtensionContentsExcluded(String origUri) {
        SharepointConfig.Properties props = config.properties();
        Set<String> includeContentsExtensions =
                props.webApplication().includeContentsExtensions() == null
                ? Collections.emptySet()
                : props.webApplication().includeContentsExtensions();

        // Configured entries may themselves hold comma-separated lists, so each set entry is split
        // before the emptiness test.
        String[] includeFileContentsFileExtensions = splitOnCommas(includeContentsExtensions).toArray(new String[0]);
        if (includeFileContentsFileExtensions.length == 0) {
            Set<String> excludeContentsExtensions =
                    props.webApplication().excludeContentsExtensions() == null
                    ? Collections.emptySet()
                    : props.webApplication().excludeContentsExtensions();

            String[] excludeFileContentsFileExtensions =
                    splitOnCommas(excludeContentsExtensions).toArray(new String[0]);

            for (String excludeFileContentsFileExtension : excludeFileContentsFileExtensions) {
                excludeFileContentsFileExtension = StringUtils.trim(excludeFileContentsFileExtension);
                // A bare extension gets a dot prepended, so "pdf" becomes ".pdf" and a URL ending
                // in "mypdf" does not match; an entry that already contains a dot is used as
                // written.
                if (excludeFileContentsFileExtension.indexOf('.') == -1) {
                    excludeFileContentsFileExtension = "." + excludeFileContentsFileExtension;
                }

                if (StringUtils.isNotBlank(excludeFileContentsFileExtension) &&
                        StringUtils.endsWithIgnoreCase(origUri, excludeFileContentsFileExtension)) {
                    return true;
                }
            }

            return false;
        } else {
            // The first matching include extension allows the content; falling out of the loop
            // means none matched, so the content is excluded.
            for (String includeFileContentsFileExtension : includeFileContentsFileExtensions) {
                includeFileContentsFileExtension = StringUtils.trim(includeFileContentsFileExtension);
                if (includeFileContentsFileExtension.indexOf('.') == -1) {
                    includeFileContentsFileExtension = "." + includeFileContentsFileExtension;
                }

                if (StringUtils.isNotBlank(includeFileContentsFileExtension) &&
                        StringUtils.endsWithIgnoreCase(origUri, includeFileContentsFileExtension)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Null, zero and negative sizes are never disallowed. A limit of -1 turns that bound off,
     * while 0 or more enables it. For example, with max 1000 and min -1, a size of 2000 is
     * disallowed and a size of 5 is not; with min 100, a size of 50 is disallowed.
     */
    private boolean isFileSizeDisallowed(Long fileSize) {
        SharepointConfig.Properties props = config.properties();
        return fileSize != null && fileSize > 0 && (props.sizeLimitProperties().maxSizeBytes().intValue() > -1
                && fileSize > props.sizeLimitProperties().maxSizeBytes().intValue()
                || props.sizeLimitProperties().minSizeBytes().intValue() > -1
                && fileSize < props.sizeLimitProperties().minSizeBytes().intValue());
    }

    /**
     * A null content type name gives false, because the case-insensitive contains test treats null
     * as not containing "link"; the URL.Url_s field must also be present.
     */
    private boolean isLink(String contentTypeName, Map<String, Object> metadata) {
        return StringUtils.containsIgnoreCase(contentTypeName, "link") &&
                metadata != null &&
                metadata.containsKey("URL.Url_s");
    }

    /**
     * Flattens the entries, so for example {"pdf,doc", "txt"} becomes [pdf, doc, txt] in set
     * iteration order; a null set gives null rather than an empty list.
     */
    private List<String> splitOnCommas(Set<String> extList) {
        if (extList == null) {
            return null;
        } else {
            List<String> res = Lists.newArrayList();
            for (String ext : extList) {
                Collections.addAll(res, ext.split(","));
            }

            return res;
        }
    }
}
