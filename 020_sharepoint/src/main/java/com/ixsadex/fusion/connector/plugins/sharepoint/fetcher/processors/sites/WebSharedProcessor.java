/*
 * Emits the indexed item for a crawled web. emitWeb decides between a metadata-only document and a
 * content item that carries the downloaded site page. Both are built from the same field map: the
 * web is serialized to a map, then the inherited-permission URL, the web fields and the internal
 * "_lw_" fields are added, and the map is normalized. Both also carry one ACL entry taken from the
 * PermissionsObject and the same id, parent id and item metadata.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.sites;

import com.google.common.base.Stopwatch;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.connectors.components.processor.model.builder.TypedInputStreamContentBuilder;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.FilesClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.context.WebContext;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.format.URLEncoderFormatter;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.JsonFieldConverter;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
public class WebSharedProcessor {

    private final FilesClient filesClient;
    private final SharepointConfig config;

    private final AuthChecker authChecker;

    @Inject
    public WebSharedProcessor(final FilesClient filesClient,
        final SharepointConfig config, final AuthChecker authChecker) {
        this.filesClient = filesClient;
        this.config = config;
        this.authChecker = authChecker;
    }

    public void emitWeb(WebContext webContext) throws SharePointClientException {
        String downloadUrl = webContext.input().siteUrl();
        log.info("Emitting web - url={}", downloadUrl);
        // Falls back to metadata only when there is no site URL, when app-only authentication is
        // used, or when the debug onlyFetchMetadata setting is on.
        if (downloadUrl == null || authChecker.isAppOnlyAuth() || config.properties().debug().onlyFetchMetadata()) {
            webContext.emitter().emitDocument(() -> buildDocument(webContext.input(), webContext.web(),
                webContext.currentInheritsRolesFrom()));
        } else {
            try {
                // The URL is encoded before the request. Try-with-resources closes the HTTP stream
                // when this block exits.
                try (InputStream is = filesClient.getFile(URLEncoderFormatter.encodeUrl(downloadUrl))) {
                    Stopwatch sw = Stopwatch.createStarted();
                    // The whole body is read into memory, so the emitted content wraps a fresh
                    // ByteArrayInputStream. That stream does not depend on the HTTP stream, which
                    // is closed once the block exits.
                    byte[] siteHtmlBytes = IOUtils.toByteArray(is);
                    log.info("Downloading Site URL: {} got {} bytes and took {} ms", downloadUrl,
                        siteHtmlBytes.length,
                        sw.elapsed(TimeUnit.MILLISECONDS));
                    webContext.emitter().emitContentOrThrow(() -> buildContent(webContext.input(), webContext.web(),
                        webContext.currentInheritsRolesFrom(), new ByteArrayInputStream(siteHtmlBytes)));
                }
            } catch (final ContentEmitException e) {
                // An emit failure becomes a client exception with code 500 and has no metadata
                // fallback; WebProcessor then reports it as an error for the input. This catch
                // must stay ahead of the generic catch below.
                throw new SharePointClientException(500, e.getMessage());
            } catch (final Exception e) {
                // Any other failure, such as a download or read error, is logged and the web is
                // still emitted as a metadata-only document.
                log.warn("Could not fetch HTML body from site id={}, url={}. Will emit the metadata without body.",
                    webContext.input().buildDocumentId(),
                    downloadUrl, e);
                webContext.emitter().emitDocument(() -> buildDocument(webContext.input(), webContext.web(),
                    webContext.currentInheritsRolesFrom()));
            }

        }
    }

    /**
     * Mirrors buildDocument field for field and adds only the input stream, so changes to ids,
     * ACLs or fields must be made in both.
     */
    private TypedInputStreamContent buildContent(final WebInput input, final Web web,
        final PermissionsObject inheritsRolesFrom, final InputStream inputStream) {
        return TypedInputStreamContentBuilder
            .builder()
            .id(input.buildDocumentId())
            .parentId(input.parentId())
            .acls(Collections.singletonList(inheritsRolesFrom.aclPermission()))
            .fields(c -> c.merge(buildFields(input, web, inheritsRolesFrom.relativeUrl())))
            .metadata(input.toItemMetadata())
            .inputStream(inputStream)
            .build();
    }

    private TypedDocument buildDocument(final WebInput input, final Web web,
        final PermissionsObject inheritsRolesFrom) {
        return TypedDocumentBuilder
            .builder()
            .id(input.buildDocumentId())
            .parentId(input.parentId())
            .acls(Collections.singletonList(inheritsRolesFrom.aclPermission()))
            .fields(c -> c.merge(buildFields(input, web, inheritsRolesFrom.relativeUrl())))
            .metadata(input.toItemMetadata())
            .build();
    }

    private Map<String, Object> buildFields(final WebInput webInput,
        final Web web,
        final String inheritedFromServerUrl) {

        // The serialized web goes in first, so every later put overrides a same-named key that
        // came from serialization.
        Map<String, Object> metadata = JsonFieldConverter.objectToMap(web);
        metadata.put("_lw_inherits_from_relative_url", inheritedFromServerUrl);
        addWebFields(webInput, web, metadata);
        addLWFields(webInput, web, metadata);
        return SharepointUtil.getNormalizedMetadata(metadata);
    }

    /**
     * Adds the SharePoint web fields to the metadata.
     */
    private void addWebFields(final WebInput input, final Web web, Map<String, Object> metadata) {
        metadata.put("siteCollectionUrl", input.siteCollectionURL());
        metadata.put("url_s", input.siteUrl());
        metadata.put("siteUrl_s", input.siteUrl());
        // A missing root folder leaves out both isWOPIEnabled and welcomePage.
        Optional.ofNullable(web.rootFolder).ifPresent(d -> {
            metadata.put("isWOPIEnabled", d.isWOPIEnabled);
            metadata.put("welcomePage", d.welcomePage);
        });

        // Always false here; WebProcessor calls emitWeb only after its NoIndex check has passed.
        metadata.put("noIndex", false);

        // Each date is added only when the field is present and SPDate yields a date; otherwise
        // the key comes only from the serialized map, if at all.
        Optional.ofNullable(web.created).flatMap(SPDate::date)
            .ifPresent(d -> metadata.put("created", d));
        Optional.ofNullable(web.lastItemModifiedDate).flatMap(SPDate::date)
            .ifPresent(d -> metadata.put("lastItemModifiedDate", d));
    }

    private void addLWFields(final WebInput webInput, final Web web, Map<String, Object> metadata) {
        metadata.put("_lw_sharepoint_site_collection_oi", webInput.siteCollectionObjectIdentity());
        metadata.put("_lw_sharepoint_oi", web.webObjectIdentity());
        // Unlike the other keys, this one uses putIfAbsent, so an object type already present from
        // the serialized web is kept.
        metadata.putIfAbsent("_lw_sp_object_type", SharepointObjectType.SITE.getName());
        metadata.put("_lw_guid", webInput.webGuid());
        metadata.put("_lw_web_guid", webInput.webGuid());
        metadata.put("_lw_webapp_url", webInput.webApplication());
        metadata.put("_lw_site_guid", webInput.siteGuid());
        metadata.put("_lw_site_collection_url", webInput.siteCollectionURL());
        metadata.put("_lw_site_url", webInput.siteUrl());
        // Stores the whole parent-identity set. For a sub-web, WebProcessor has already added the
        // sub-web's own identity to that set.
        metadata.put("_lw_sharepoint_site_oi", webInput.parentSiteObjectIdentities());
    }
}
