/*
 * Reads list item pages, single item metadata, attachment URLs and folders from SharePoint. The
 * first three post CSOM XML payloads from SharepointCSOMUtil to the ProcessQuery endpoint with a
 * form digest, auth headers and cookies, then pick rows from the returned JSON array by
 * _ObjectType_. Folder lookup is a plain OData GET. The SharePoint version is read once at
 * construction and shapes the list-items payload; a UserCannotBeFoundException causes one retry
 * with the payload built as for SP_2013. Failures are handled differently per method: paging
 * throws IllegalStateException, while item metadata and attachments log the error and return an
 * empty result.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.UserCannotBeFoundException;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.SharepointVersionProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.FolderByPathRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.PaginatedListItemsRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Folder;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItemCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.verbose.SearchResultFolder;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

@Slf4j
public class SPListItemClient {

    /**
     * Accept value for the verbose OData format, used only by the folder GET.
     */
    private static final String APP_JSON_ODATA = "application/json;odata=verbose;charset=utf-8";
    private final SharepointConfig config;
    private final SharepointAuthUtil sharepointAuthUtil;
    private final SharepointHttpClient httpClient;
    private final DigestValueProvider digestProvider;
    private final SharepointVersion sharepointVersion;

    @Inject
    public SPListItemClient(SharepointConfig config,
                            SharepointAuthUtil sharepointAuthUtil,
                            SharepointHttpClient httpClient,
                            DigestValueProvider digestProvider,
                            SharepointVersionProvider versionProvider
    ) {
        this.config = config;
        this.sharepointAuthUtil = sharepointAuthUtil;
        this.httpClient = httpClient;
        this.digestProvider = digestProvider;
        // Read once here, so every getListItems call starts from this version, whatever the
        // provider reports later.
        this.sharepointVersion = versionProvider.getSharepointVersion();

    }

    public ListItemCollection getListItems(PaginatedListItemsRequest listItemsRequest) {
        // A paging token of "0" means the first page, so no paging info is sent. Any other value
        // is passed on, and a null token makes Optional.of throw NullPointerException.
        Optional<String> nextPage = "0".equals(listItemsRequest.pagingInfo()) ? Optional.empty() : Optional.of(listItemsRequest.pagingInfo());
        Map<String, Object> listCollection = processQueryGetListItems(listItemsRequest, nextPage, sharepointVersion);
        // When the VroomItemID case below occurs, the map converted here is empty.
        return JsonSpResponse.convertValue(listCollection, ListItemCollection.class);
    }

    /**
     * Returns the first SP.ListItemCollection row. A missing VroomItemID field gives an empty map;
     * other failures are thrown. Page size comes from the configured
     * apiQueryRowLimit.
     */
    private Map<String, Object> processQueryGetListItems(PaginatedListItemsRequest listItemsRequest,
                                                         Optional<String> pagingInfo,
                                                         SharepointVersion sharepointVersion) {
        String url = SharepointCSOMUtil.processQueryRestUrl(listItemsRequest.siteUrl());
        // The payload depends on both the paging token and the version, so the SP_2013 retry sends
        // a differently built request for the same page.
        String payload = SharepointCSOMUtil.getProcessQueryListItemsRequest(
                listItemsRequest,
                config.properties().apiQueryRowLimit(),
                pagingInfo, sharepointVersion);

        try {
            // The digest is fetched inside the try, so a failure here also goes through the catch
            // blocks below and usually ends as IllegalStateException.
            String digestValue = digestProvider.getUpdatedFormDigestInformation(listItemsRequest.siteCollectionUrl());
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);

            List responseList = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withAccept("application/json")
                    .withHeader("X-RequestForceAuthentication", "true")
                    .withHeader("X-RequestDigest", digestValue)
                    .withHeaders(sharepointAuthUtil.getAdditionalHeaders(listItemsRequest.siteCollectionUrl()))
                    .withCookies(sharepointAuthUtil.getCookies(listItemsRequest.siteCollectionUrl()))
                    .post(entity, List.class);

            // Rows are error-checked in order, and the first SP.ListItemCollection row is
            // returned; later rows are not inspected.
            for (Object nextResponseRow : responseList) {
                if (nextResponseRow instanceof Map) {
                    Map possibleResponseContents = (Map)nextResponseRow;
                    SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
                    if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_")) ) {
                        return possibleResponseContents;
                    }
                }
            }
        } catch (UserCannotBeFoundException e) {
            // The retry happens at most once. The recursive call passes SP_2013, so a second
            // UserCannotBeFoundException is rethrown. Because that exception is thrown from inside
            // a catch clause, the generic catch below does not see it.
            if (SharepointVersion.SP_2013.equals(sharepointVersion)) {
                // If already using 2013, then don't retry
                throw e;
            }
            log.error("Error while processing processQueryGetListItems with siteUrl={}, " +
                            "listDefaultDisplayFormUrl={}, listObjectIdentity={}, page={}, error={}. Retrying the request",
                    listItemsRequest.siteUrl(), listItemsRequest.listDefaultDisplayFormUrl(), listItemsRequest.listObjectIdentity(), pagingInfo.orElse("NoPageInfo"), e.getMessage());

            // Retry the request, specifying to act like SP2013.
            return processQueryGetListItems(listItemsRequest, pagingInfo, SharepointVersion.SP_2013);

        } catch (Exception e) {
            // A missing VroomItemID field is logged only at debug level. Unlike any other error
            // here, it ends in the empty map returned below.
            if (listItemsRequest.includeVroomFields() && StringUtils.contains(e.getMessage(), "Field or property \"VroomItemID\" does not exist")) {
                // An occasional wrinkle in Vroom
                log.debug("Error while asking for Vroom properties when calling processQueryGetListItems with siteUrl={}, " +
                                "listDefaultDisplayFormUrl={}",
                        listItemsRequest.siteUrl(), listItemsRequest.listDefaultDisplayFormUrl(), e);

            } else {
                // Every other failure, including SharePointClientExceptions raised by
                // handleErrorsIfPresent, is logged and wrapped in an unchecked
                // IllegalStateException that carries the site URL and the original message.
                log.error("Error while processing processQueryGetListItems with siteUrl={}, " +
                                "listDefaultDisplayFormUrl={}",
                        listItemsRequest.siteUrl(), listItemsRequest.listDefaultDisplayFormUrl(), e);
                throw new IllegalStateException("Error while processing processQueryGetListItems with siteUrl="
                        + listItemsRequest.siteUrl() + ", error=" + e.getMessage(), e);
            }
        }
        // Reached when no SP.ListItemCollection row is present, or after the tolerated VroomItemID
        // error.
        return Collections.emptyMap();
    }

    public Optional<ListItem> getListItemMetadata(String siteCollectionUrl, String siteUrl, String listGuid, long itemId)
            throws SharePointClientException {

        // The digest is requested before the try, so a failure here propagates as a
        // SharePointClientException instead of being swallowed below.
        String digestValue = digestProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
        String payload = SharepointCSOMUtil.getProcessQueryGetListItemMetadataRequest(listGuid, itemId);
        String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);

        try {
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            List responseList = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withAccept("application/json")
                    .withHeader("X-RequestForceAuthentication", "true")
                    .withHeader("X-RequestDigest", digestValue)
                    .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                    .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
                    .post(entity, List.class);

            // Starts empty. Unlike the other scans, this loop doesn't stop at a match, so the last
            // SP.ListItemCollection row wins.
            Map<String, Object> responseContents = new HashMap<>();
            for (Object nextResponseRow : responseList) {
                if (nextResponseRow instanceof Map) {
                    Map possibleResponseContents = (Map)nextResponseRow;
                    SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
                    if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_")) ) {
                        responseContents = possibleResponseContents;
                    }
                }
            }

            ListItemCollection itemCollection = JsonSpResponse.convertValue(responseContents, ListItemCollection.class);
            // Only the first item of the collection is returned; with an item ID in the query, at
            // most one item is expected.
            if (itemCollection.listItems().size() > 0) {
                return Optional.of(itemCollection.listItems().get(0));
            }
        } catch (Exception e) {
            // Every failure, including errors reported inside the response, is only logged, so the
            // caller sees an empty Optional just as for a missing item.
            log.error("Error while processing processQueryGetListItemMetadata with listID={}", listGuid, e);
        }
        return Optional.empty();
    }

    public List<String> getListItemAttachments(String siteCollectionUrl, String siteUrl, String listServerRelativeUrl, Long itemId)
            throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryGetListItemAttachments(listServerRelativeUrl, itemId);
        // Attachments of an item come back as an SP.FileCollection row.
        return processQueryGetListItemAttachments(siteCollectionUrl, siteUrl, listServerRelativeUrl, itemId, payload, "SP.FileCollection");
    }

    private List<String> processQueryGetListItemAttachments(String siteCollectionUrl, String siteUrl,
                                                            String listFileDirRef, Long listItemId,
                                                            String payload, String type)
            throws SharePointClientException {

        String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
        // As in SPListClient's attachment check, this digest is requested for siteUrl and before
        // the try, so its failures propagate.
        String digestValue = digestProvider.getUpdatedFormDigestInformation(siteUrl);
        try {
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            List responseList = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withAccept("application/json")
                    .withHeader("X-RequestForceAuthentication", "true")
                    .withHeader("X-RequestDigest", digestValue)
                    .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                    .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
                    .post(entity, List.class);

            // Collects paths from every matching row, not only the first.
            List<String> attachmentsResult = Lists.newArrayList();
            for (Object nextResponseRow : responseList) {
                if (nextResponseRow instanceof Map) {
                    Map possibleResponseContents = (Map)nextResponseRow;
                    SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
                    if (type.equals(possibleResponseContents.get("_ObjectType_"))) {
                        List<Map<String, Object>> attachments = ((List)possibleResponseContents.get("_Child_Items_"));
                        for (Map<String, Object> attachment : attachments) {
                            // Each child's ServerRelativeUrl is prefixed with
                            // SharepointUtil.getWebApplicationUrl(siteUrl), turning a
                            // server-relative path such as /sites/a/Lists/L/Attachments/5/f.txt
                            // into an absolute URL.
                            attachmentsResult.add(SharepointUtil.getWebApplicationUrl(siteUrl) + attachment.get("ServerRelativeUrl"));
                        }
                    }
                }
            }
            return attachmentsResult;
        } catch (Exception e) {
            log.error("Error while processing processQueryGetListItemAttachments with siteUrl={}, " +
                            "listFileDirRef={}, listItemId={}", siteUrl, listFileDirRef, listItemId, e);
            // Any failure gives an empty list, so the caller can't tell it from an item without
            // attachments.
            return Collections.emptyList();
        }
    }

    public Optional<Folder> getFolderByPath(FolderByPathRequest request)  throws SharePointClientException {
        log.debug("Folder by path query [{}]", request.url());
        SearchResultFolder searchResult = get(request, SearchResultFolder.class);
        // Returns the first folder in the search results, or empty when there are none.
        return searchResult.results().stream().findFirst();
    }

    private <T> T get(FolderByPathRequest request, Class<T> responseClazz)  throws SharePointClientException {
        log.debug("Folder by path query [{}]", request.url());
        // Extra headers are keyed by the web's server-relative URL, while cookies are keyed by the
        // site collection URL. URL encoding is turned off, so request.url() is sent exactly as
        // built.
        T result = httpClient.request(request.url(), sharepointAuthUtil.isClearCookiesEachHttpCall())
                .withAccept(APP_JSON_ODATA)
                .withHeaders(sharepointAuthUtil.getAdditionalHeaders(request.webServerRelativeUrl()))
                .withCookies(sharepointAuthUtil.getCookies(request.siteCollectionUrl()))
                .withEncodeUrlBeforeExecute(false)
                .get(responseClazz);
        return result;
    }
}
