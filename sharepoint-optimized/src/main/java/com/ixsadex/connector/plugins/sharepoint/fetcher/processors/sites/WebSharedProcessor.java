/*
 * Emits one SharePoint web (site) as an indexed item, either as metadata alone or as metadata plus
 * the site's downloaded HTML. emitWeb chooses the path: with no site URL, app-only auth, or the
 * debug onlyFetchMetadata flag it emits a TypedDocument from buildDocument; otherwise it downloads
 * the page through FilesClient and emits a TypedInputStreamContent from buildContent. Both
 * builders share buildFields, which converts the Web into a map, overlays site and _lw_ fields,
 * then normalizes it. The injected client, config and auth checker are the only state, set once in
 * the constructor.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.sites;

import com.google.common.base.Stopwatch;
import com.ixsadex.connector.plugins.sharepoint.client.FilesClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.WebContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.connector.plugins.sharepoint.request.format.URLEncoderFormatter;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.JsonFieldConverter;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.connectors.components.processor.model.builder.TypedInputStreamContentBuilder;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;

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
    public WebSharedProcessor(FilesClient filesClient, SharepointConfig config, AuthChecker authChecker) {
        this.filesClient = filesClient;
        this.config = config;
        this.authChecker = authChecker;
    }

    /**
     * Only a failed emit of downloaded content escapes as an exception; a failure to fetch or read
     * the HTML falls back to a metadata-only emit, so the site is still indexed.
     */
    public void emitWeb(WebContext webContext) throws SharePointClientException {
        var downloadUrl = webContext.input().siteUrl();
        log.info("Emitting web - url={}", downloadUrl);
        if (downloadUrl == null ||
            authChecker.isAppOnlyAuth() ||
            config.properties().debug().onlyFetchMetadata()) {
            // Send metadata only
            webContext.emitter().emitDocument(() -> buildDocument(webContext.input(), webContext.web(), webContext.currentInheritsRolesFrom()));
        } else {
            // The site URL is encoded before the request, and try-with-resources closes the
            // response stream once it has been fully buffered.
            try (var is = filesClient.getFile(URLEncoderFormatter.encodeUrl(downloadUrl))) {
                Stopwatch sw = Stopwatch.createStarted();
                // The whole body is buffered in memory so the response stream can close here while
                // the emit supplier, which may run later, gets its own ByteArrayInputStream over
                // the bytes.
                byte[] siteHtmlBytes = IOUtils.toByteArray(is);
                log.info("Downloading Site URL: {} got {} bytes and took {} ms", downloadUrl, siteHtmlBytes.length, sw.elapsed(TimeUnit.MILLISECONDS));
                // Send metadata together with the downloaded site html
                webContext.emitter().emitContentOrThrow(() ->
                    buildContent(webContext.input(), webContext.web(), webContext.currentInheritsRolesFrom(), new ByteArrayInputStream(siteHtmlBytes)));
            } catch (ContentEmitException e) {
                // This clause must stay before the catch-all, or emit failures would be swallowed
                // into the metadata fallback instead of surfacing as a status 500 client
                // exception.
                throw new SharePointClientException(500, e.getMessage());
            } catch (Exception e) { //Catch all
                // Any other failure, such as the HTTP request or reading the body, is logged with
                // its stack trace and downgraded to a metadata-only emit.
                log.warn("Could not fetch HTML body from site id={}, url={}. Will emit the metadata without body.", webContext.input().buildDocumentId(), downloadUrl, e);
                // Send metadata only, can't download site html
                webContext.emitter().emitDocument(() -> buildDocument(webContext.input(), webContext.web(), webContext.currentInheritsRolesFrom()));
            }
        }
    }

    /**
     * Carries the same id, parent, single ACL, fields and metadata as buildDocument, plus the HTML
     * stream as the body.
     */
    private TypedInputStreamContent buildContent(WebInput input, Web web, PermissionsObject inheritsRolesFrom, InputStream inputStream) {
        return TypedInputStreamContentBuilder.builder()
            .id(input.buildDocumentId())
            .parentId(input.parentId())
            .acls(Collections.singletonList(inheritsRolesFrom.aclPermission()))
            .fields(c -> c.merge(buildFields(input, web, inheritsRolesFrom.relativeUrl())))
            .metadata(input.toItemMetadata())
            .inputStream(inputStream)
            .build();
    }

    private TypedDocument buildDocument(WebInput input, Web web, PermissionsObject inheritsRolesFrom) {
        return TypedDocumentBuilder.builder()
            .id(input.buildDocumentId())
            .parentId(input.parentId())
            .acls(Collections.singletonList(inheritsRolesFrom.aclPermission()))
            .fields(c -> c.merge(buildFields(input, web, inheritsRolesFrom.relativeUrl())))
            .metadata(input.toItemMetadata())
            .build();
    }

    /**
     * Later puts overwrite keys of the same name produced by converting the Web, so the explicit
     * site and _lw_ values win; normalization runs last over the combined map.
     */
    private Map<String, Object> buildFields(WebInput webInput, Web web, String inheritedFromServerUrl) {
        // Convert the web object into a field map
        var metadata = JsonFieldConverter.objectToMap(web);
        // Relative URL of the object whose role assignments this web inherits, taken from the same
        // PermissionsObject that supplies the ACL.
        metadata.put("_lw_inherits_from_relative_url", inheritedFromServerUrl);
        //Web fields - subset of them
        addWebFields(webInput, web, metadata);
        //add LW fields
        addLWFields(webInput, web, metadata);
        return SharepointUtil.getNormalizedMetadata(metadata);
    }

    private void addWebFields(WebInput input, Web web, Map<String, Object> metadata) {
        metadata.put("siteCollectionUrl", input.siteCollectionURL());
        // Both url_s and siteUrl_s hold the same site URL.
        metadata.put("url_s", input.siteUrl());
        metadata.put("siteUrl_s", input.siteUrl());

        // With no root folder, isWOPIEnabled and welcomePage keep whatever the converted Web
        // already held, if anything.
        Optional.ofNullable(web.rootFolder)
            .ifPresent(d -> {
                metadata.put("isWOPIEnabled", d.isWOPIEnabled);
                metadata.put("welcomePage", d.welcomePage);
            });

        // Every web is marked indexable regardless of its source data.
        metadata.put("noIndex", false);
        // Dates are only written when SPDate yields a value; an unparseable or missing date leaves
        // the converted entry untouched.
        Optional.ofNullable(web.created).flatMap(SPDate::date)
            .ifPresent(d -> metadata.put("created", d));
        Optional.ofNullable(web.lastItemModifiedDate).flatMap(SPDate::date)
            .ifPresent(d -> metadata.put("lastItemModifiedDate", d));
    }

    private void addLWFields(WebInput webInput, Web web, Map<String, Object> metadata) {
        metadata.put("_lw_sharepoint_site_collection_oi", webInput.siteCollectionObjectIdentity());
        metadata.put("_lw_sharepoint_oi", web.webObjectIdentity());
        // putIfAbsent keeps an object type already present in the converted Web; SITE only fills
        // the gap.
        metadata.putIfAbsent("_lw_sp_object_type", SharepointObjectType.SITE.getName());
        // The web GUID is stored under both _lw_guid and _lw_web_guid.
        metadata.put("_lw_guid", webInput.webGuid());
        metadata.put("_lw_web_guid", webInput.webGuid());
        metadata.put("_lw_webapp_url", webInput.webApplication());
        metadata.put("_lw_site_guid", webInput.siteGuid());
        metadata.put("_lw_site_collection_url", webInput.siteCollectionURL());
        metadata.put("_lw_site_url", webInput.siteUrl());
        metadata.put("_lw_sharepoint_site_oi", webInput.parentSiteObjectIdentities());
    }


}
