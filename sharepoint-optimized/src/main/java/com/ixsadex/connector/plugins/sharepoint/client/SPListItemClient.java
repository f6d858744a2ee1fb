/*
 * Fetches SharePoint list data for a connector: pages of list items, one item's metadata and an
 * item's attachment URLs through CSOM ProcessQuery POSTs, and folders through a plain GET. Each
 * POST follows the same path. It builds an XML payload with SharepointCSOMUtil, fetches a form
 * digest, and sends both with the auth headers and cookies from sharepointAuthUtil. It then scans
 * the returned JSON array for the row whose _ObjectType_ names the expected collection. Each
 * failure on the POST paths, including a missing or malformed collection, is logged and rethrown
 * as a SharepointItemRequestException carrying the operation, site, list and item or page. The
 * SharePoint version is read once at construction and drives payload building, with one fallback
 * to the SP_2013 form when a user lookup fails.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.google.common.collect.Lists;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointItemRequestException;
import com.ixsadex.connector.plugins.sharepoint.exception.UserCannotBeFoundException;
import com.ixsadex.connector.plugins.sharepoint.exception.VroomFieldFailure;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.connector.plugins.sharepoint.provider.SharepointVersionProvider;
import com.ixsadex.connector.plugins.sharepoint.request.FolderByPathRequest;
import com.ixsadex.connector.plugins.sharepoint.request.PaginatedListItemsRequest;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Folder;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItemCollection;
import com.ixsadex.connector.plugins.sharepoint.responses.verbose.SearchResultFolder;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Holds only injected collaborators and the version captured at construction, so calls share no
 * other state.
 */
@Slf4j
public class SPListItemClient {
    /**
     * Header name for the form digest that each ProcessQuery POST sends, obtained from
     * digestProvider inside that call right before the request.
     */
    private static final String X_REQUEST_DIGEST = "X-RequestDigest";
    /**
     * Sent with the value "true" on each ProcessQuery POST, alongside the digest header.
     */
    private static final String X_REQUEST_FORCE_AUTHENTICATION = "X-RequestForceAuthentication";
    private static final String APPLICATION_JSON = "application/json";
    private static final String TRUE_TEXT = "true";
    /**
     * _ObjectType_ value that marks the attachment collection row in a ProcessQuery response; the
     * list item paths compare against SP.ListItemCollection written inline.
     */
    private static final String FILE_COLLECTION_TYPE = "SP.FileCollection";
    /**
     * Operation labels and failure causes shared by the metadata and attachment paths, so every
     * failure branch of one operation reports the same wording.
     */
    private static final String ITEM_METADATA_OPERATION = "get list item metadata";
    private static final String ATTACHMENTS_OPERATION = "get list item attachments";
    private static final String NO_ITEM_COLLECTION = "response contained no list item collection";
    private static final String UNREADABLE_RESPONSE = "could not convert the response";
    /**
     * Accept value for the GET used by getFolderByPath, in place of the plain JSON accepted from
     * ProcessQuery.
     */
    private static final String APP_JSON_ODATA = "application/json;odata=verbose;charset=utf-8";
    private final SharepointConfig config;
    private final SharepointAuthUtil sharepointAuthUtil;
    private final SharepointHttpClient httpClient;
    private final DigestValueProvider digestProvider;
    /**
     * Captured once in the constructor; a later change in the provider's answer has no effect on
     * this instance.
     */
    private final SharepointVersion sharepointVersion;

    @Inject
    public SPListItemClient(SharepointConfig config, SharepointAuthUtil sharepointAuthUtil,
                            SharepointHttpClient httpClient, DigestValueProvider digestProvider,
                            SharepointVersionProvider versionProvider){
        this.config = config;
        this.sharepointAuthUtil = sharepointAuthUtil;
        this.httpClient = httpClient;
        this.digestProvider = digestProvider;
        this.sharepointVersion = versionProvider.getSharepointVersion();
    }

    /**
     * Retrieve a page of list items from SharePoint
     * @param listItemsRequest Parameters of the request
     * @return The list item page
     * @throws SharepointItemRequestException Problem ocurred during retrieval
     */
    public ListItemCollection getListItems(PaginatedListItemsRequest listItemsRequest)
            throws SharepointItemRequestException {
        // Uses the configured row limit as the page size; callers needing a different size pass it
        // to the overload.
        return getListItems(listItemsRequest, config.properties().apiQueryRowLimit());
    }

    /**
     * Retrieve a page of list items from SharePoint
     * @param listItemsRequest Parameters of the request
     * @param rowLimit Maximum size of the page
     * @return The list item page
     * @throws SharepointItemRequestException Problem ocurred during retrieval
     */
    public ListItemCollection getListItems(PaginatedListItemsRequest listItemsRequest, Integer rowLimit)
            throws SharepointItemRequestException {

        // A paging info of "0" marks the first page, so no paging token is sent. Any other non-null
        // value is wrapped as the token for the next page, and null sends no token.
        Optional<String> nextPage = "0".equals(listItemsRequest.pagingInfo()) ? Optional.empty()
                : Optional.ofNullable(listItemsRequest.pagingInfo());
        // Delegates to the CSOM call with the cached version; that method may swap in SP_2013 for
        // one retry, and any SharepointItemRequestException it throws propagates untouched.
        Map<String, Object> listCollection = processQueryGetListItems(listItemsRequest, nextPage, sharepointVersion,
                rowLimit);
        ListItemCollection collection;
        // Conversion failures are wrapped with the same page context as transport failures, so
        // callers see one exception type for every failure here.
        try {
            collection = JsonSpResponse.convertValue(listCollection, ListItemCollection.class);
        } catch (RuntimeException e) {
            log.debug("Could not convert the list item page response, siteUrl={}, listObjectIdentity={}",
                    listItemsRequest.siteUrl(), listItemsRequest.listObjectIdentity(), e);
            throw requestFailure(listItemsRequest, e);
        }
        // An empty page is not an error: it is only logged and then returned like any other page.
        if (collection.listItems().isEmpty()) {
            log.debug("Empty list item page, siteUrl={}, listObjectIdentity={}, page={}",
                    listItemsRequest.siteUrl(), listItemsRequest.listObjectIdentity(), listItemsRequest.pagingInfo());
        }
        return collection;
    }

    /**
     * Generic error wrapper for all failures getting a list item page
     * 
     * @param listItemsRequest The request being processed
     * @param failure          What went wrong
     */
    private static SharepointItemRequestException requestFailure(PaginatedListItemsRequest listItemsRequest,
            Throwable failure) {
        // The context reads "page 0" for a first page, or "page null" when no paging info was
        // given, because the raw request value is used rather than the resolved token.
        return SharepointItemRequestException.from("get list item page",
                listItemsRequest.siteUrl(), listItemsRequest.listObjectIdentity(),
                "page " + listItemsRequest.pagingInfo(), failure);
    }

    /**
     * Fetch a page of list items through a CSOM ProcessQuery call.
     * 
     * @param listItemsRequest List request
     * @param pagingInfo       Paging information string to get the next page, if
     *                         necessary
     * @return A map with an SP.ListItemCollection object
     * @throws SharepointItemRequestException Problem ocurred during retrieval
     */
    private Map<String, Object> processQueryGetListItems(PaginatedListItemsRequest listItemsRequest,
            Optional<String> pagingInfo, SharepointVersion sharepointVersion, Integer rowLimit)
            throws SharepointItemRequestException {
        // The endpoint is built from siteUrl, while the digest, headers and cookies below are all
        // looked up by siteCollectionUrl.
        String url = SharepointCSOMUtil.processQueryRestUrl(listItemsRequest.siteUrl());

        // The payload depends on the version parameter, not the field, which is what lets the
        // retry below rebuild it in the SP_2013 form.
        String payload = SharepointCSOMUtil.getProcessQueryListItemsRequest(listItemsRequest, rowLimit, pagingInfo,
                sharepointVersion);
        Map<String, Object> collection = null;
        try {
            // A digest is fetched on every call rather than kept here; a failure while fetching it
            // lands in the general catch and is wrapped.
            String digestValue = this.digestProvider.getUpdatedFormDigestInformation(listItemsRequest.siteCollectionUrl());
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            // The response body is read as a raw JSON array; rows that are not objects are skipped
            // by the scan.
            List responseList = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withAccept(APPLICATION_JSON)
                    .withHeader(X_REQUEST_FORCE_AUTHENTICATION, TRUE_TEXT)
                    .withHeader(X_REQUEST_DIGEST, digestValue)
                    .withHeaders(sharepointAuthUtil.getAdditionalHeaders(listItemsRequest.siteCollectionUrl()))
                    .withCookies(sharepointAuthUtil.getCookies(listItemsRequest.siteCollectionUrl()))
                    .post(entity, List.class);
            for (Object nextResponseRow : responseList) {
                if (nextResponseRow instanceof Map) {
                    Map<String, Object> possibleResponseContents = (Map) nextResponseRow;
                    // Each object row passes through handleErrorsIfPresent before its type is
                    // looked at; anything it throws falls into the catches below.
                    SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
                    // The first row typed SP.ListItemCollection is taken and the scan stops, so
                    // rows after it never reach the error check.
                    if ("SP.ListItemCollection".equals(
                            possibleResponseContents.get("_ObjectType_"))) {

                        collection = possibleResponseContents;
                        break;
                    }
                }
            }
        } catch (UserCannotBeFoundException e) {
        	// Caught ahead of the general handler so it gets a retry instead of immediate
        	// wrapping. The retry happens at most once: it passes SP_2013, so a second
        	// UserCannotBeFoundException reaches this branch and fails. For example, a non-2013
        	// version failing here logs, rebuilds the payload as SP_2013 and posts again with a
        	// newly fetched digest.
        	if (SharepointVersion.SP_2013.equals(sharepointVersion)) {
        		throw requestFailure(listItemsRequest, e);
        	}
            log.error("Error while processing processQueryGetListItems with siteUrl={}, listDefaultDisplayFormUrl={}, listObjectIdentity={}, page={}, error={}. Retrying the request",
            		listItemsRequest.siteUrl(), listItemsRequest.listDefaultDisplayFormUrl(), 
            		listItemsRequest.listObjectIdentity(), pagingInfo.orElse("NoPageInfo"),
            		e.getMessage());
            // Recursive call with the same paging token and row limit; its collection or its
            // wrapped exception is passed straight back to the caller.
            return processQueryGetListItems(listItemsRequest, pagingInfo, SharepointVersion.SP_2013, rowLimit);
        } catch (Exception e) {
        	// Both branches log at debug and rethrow the same wrapper. The check only selects a
        	// message naming the Vroom properties, used when the request asked for them and
        	// VroomFieldFailure.isMissingVroomField recognises the exception.
        	if (listItemsRequest.includeVroomFields() && VroomFieldFailure.isMissingVroomField(e)) {
                log.debug("Error while asking for Vroom properties when calling processQueryGetListItems with " +
                          "siteUrl={}, listDefaultDisplayFormUrl={}",
                        listItemsRequest.siteUrl(), listItemsRequest.listDefaultDisplayFormUrl(), e);
            } else {
                log.debug("Error while processing processQueryGetListItems with siteUrl={}, " +
                          "listDefaultDisplayFormUrl={}",
                        listItemsRequest.siteUrl(), listItemsRequest.listDefaultDisplayFormUrl(), e);
            }
            throw requestFailure(listItemsRequest, e);
        }

        // Checked outside the try so this wrapper is not caught and wrapped a second time by the
        // general handler.
        if (Objects.isNull(collection)) {
            log.warn("The response to the list item page request contained no list item collection, siteUrl={}, " +
                "listObjectIdentity={}, page={}", listItemsRequest.siteUrl(), listItemsRequest.listObjectIdentity(),
                listItemsRequest.pagingInfo());
            throw requestFailure(listItemsRequest, new IllegalStateException(NO_ITEM_COLLECTION));
        }
        return collection;
    }

    /**
     * Retrieve the metadata of a list item
     * @param siteCollectionUrl Site collection URL where the list resides
     * @param siteUrl The site or subsite URL where the list resides
     * @param listGuid Object identity of the list
     * @param itemId ID of the list item
     * @return A valid item or an empty optional
     */
    public Optional<ListItem> getListItemMetadata(String siteCollectionUrl, String siteUrl, String listGuid, long itemId)
        throws SharepointItemRequestException {

        // Text form of the id, reused in every log line and exception context of this method.
        String itemText = String.valueOf(itemId);
        String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);

        Map<String, Object> collectionRow = null;
        try {
            // Unlike the page request, the digest here is fetched before the payload is built;
            // both sit inside the try, so either failing is wrapped with the metadata context.
            String digestValue = this.digestProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
            String payload = SharepointCSOMUtil.getProcessQueryGetListItemMetadataRequest(listGuid, itemId);
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            List responseList = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withAccept(APPLICATION_JSON)
                    .withHeader(X_REQUEST_FORCE_AUTHENTICATION, TRUE_TEXT)
                    .withHeader(X_REQUEST_DIGEST, digestValue)
                    .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                    .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
                    .post(entity, List.class);
            // The scan never breaks, so when several rows carry SP.ListItemCollection the last one
            // is kept, and every object row goes through handleErrorsIfPresent.
            for (Object nextResponseRow : responseList) {
                if (nextResponseRow instanceof Map) {
                    Map<String, Object> possibleResponseContents = (Map) nextResponseRow;
                    SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
                    if ("SP.ListItemCollection".equals(
                            possibleResponseContents.get("_ObjectType_"))) {
                        collectionRow = possibleResponseContents;
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Error while processing processQueryGetListItemMetadata, siteUrl={}, " +
                    "listID={}, itemId={}", siteUrl, listGuid, itemText, e);
            throw SharepointItemRequestException.from(ITEM_METADATA_OPERATION, siteUrl, listGuid, itemText, e);
        }
        if (Objects.isNull(collectionRow)) {
            log.warn("The response to the list item metadata request contained no list item collection, siteUrl={}, " +
                "listID={}, itemId={}", siteUrl, listGuid, itemText);
            throw SharepointItemRequestException.from(ITEM_METADATA_OPERATION, siteUrl, listGuid, itemText,
                new IllegalStateException(NO_ITEM_COLLECTION));
        }
        // Checked before conversion so a collection without a _Child_Items_ array gets its own
        // message instead of a generic conversion error; a null value also fails instanceof and
        // lands here.
        if (!(collectionRow.get("_Child_Items_") instanceof List)) {
            log.warn("The response to the list item metadata request had a list item collection without an items array, siteUrl={}, " +
                "listID={}, itemId={}", siteUrl, listGuid, itemText);
            throw SharepointItemRequestException.from(ITEM_METADATA_OPERATION, siteUrl, listGuid, itemText,
                new IllegalStateException("list item collection without an items array"));
        }
        List<ListItem> items;
        try {
            // The conversion exception itself is only logged; the thrown wrapper carries a new
            // IllegalStateException with the UNREADABLE_RESPONSE text.
            items = JsonSpResponse.convertValue(collectionRow, ListItemCollection.class).listItems();
        } catch (RuntimeException e) {
            log.debug("Could not convert the list item metadata response, siteUrl={}, " +
                "listID={}, itemId={}", siteUrl, listGuid, itemText, e);
            throw SharepointItemRequestException.from(ITEM_METADATA_OPERATION, siteUrl, listGuid, itemText,
                new IllegalStateException(UNREADABLE_RESPONSE));
        }
        // Zero items yields an empty optional, meaning no item came back for that id; if several
        // came back, only the first is returned.
        return items.isEmpty() ? Optional.empty() : Optional.of(items.get(0));
    }

    /**
     * Retrieve the attachments of a list item
     * @param siteCollectionUrl Site collection URL where the list resides
     * @param siteUrl The site or subsite URL where the list resides
     * @param listServerRelativeUrl Server relative URL of the list item file directory
     * @param itemId ID of the list item
     * @return List of URLs to the attachments
     * @throws SharepointItemRequestException Problem ocurred during retrieval
     */
    public List<String> getListItemAttachments(String siteCollectionUrl, String siteUrl, String listServerRelativeUrl,
            Long itemId) throws SharepointItemRequestException {

        // String.valueOf on a null Long gives "null", so log and exception context stay readable;
        // the payload builder receives the Long as passed.
        String itemText = String.valueOf(itemId);
        String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);

        Map<String, Object> collectionRow = null;
        try {
            String payload  = SharepointCSOMUtil.getProcessQueryGetListItemAttachments(listServerRelativeUrl, itemId);
            // The digest is requested for siteUrl here, while the headers and cookies below are
            // looked up by siteCollectionUrl.
            String digestValue = this.digestProvider.getUpdatedFormDigestInformation(siteUrl);
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            List responseList = httpClient.request(
                        url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withAccept(APPLICATION_JSON)
                    .withHeader(X_REQUEST_FORCE_AUTHENTICATION, TRUE_TEXT)
                    .withHeader(X_REQUEST_DIGEST, digestValue)
                    .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                    .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
                    .post(entity, List.class);
            // As in the metadata path, the loop keeps the last SP.FileCollection row and runs the
            // error check on every object row.
            for (Object nextResponseRow : responseList) {
                if (!(nextResponseRow instanceof Map)) {
                    continue;
                }
                Map<String, Object> possibleResponseContents = (Map) nextResponseRow;
                SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
                if (FILE_COLLECTION_TYPE.equals(possibleResponseContents.get("_ObjectType_"))) {

                    collectionRow = possibleResponseContents;
                }
            }
        } catch (Exception e) {
            log.debug("Error while processing processQueryGetListItemAttachments, siteUrl={}, " +
                    "listFileDirRef={}, itemId={}", siteUrl, listServerRelativeUrl, itemText, e);
            throw SharepointItemRequestException.from(ATTACHMENTS_OPERATION, siteUrl, listServerRelativeUrl, itemText, e);
        }
        if (Objects.isNull(collectionRow)) {
            log.warn("The response to the list item attachments request contained no attachment collection, siteUrl={}, " +
                "listFileDirRef={}, itemId={}", siteUrl, listServerRelativeUrl, itemText);
            throw SharepointItemRequestException.from(ATTACHMENTS_OPERATION, siteUrl, listServerRelativeUrl, itemText,
                new IllegalStateException("response contained no attachment collection"));
        }
        // A collection whose array is present but empty passes this check and yields an empty
        // attachment list.
        if (!(collectionRow.get("_Child_Items_") instanceof List)) {
            log.warn("The response to the list item attachments request had an attachment collection without an items array, siteUrl={}, " +
                "listFileDirRef={}, itemId={}", siteUrl, listServerRelativeUrl, itemText);
            throw SharepointItemRequestException.from(ATTACHMENTS_OPERATION, siteUrl, listServerRelativeUrl, itemText,
                new IllegalStateException("attachment collection without an items array"));
        }
        try {
            List<String> attachments = Lists.newArrayList();
            // Each result is the web application URL derived from siteUrl with the attachment's
            // server relative URL appended, e.g. a base W and "/Lists/Tasks/Attachments/7/a.pdf"
            // give "W/Lists/Tasks/Attachments/7/a.pdf".
            String webApplicationUrl = SharepointUtil.getWebApplicationUrl(siteUrl);
            for (Object entry : (List) collectionRow.get("_Child_Items_")) {
                // An entry that is not a map throws ClassCastException here, which the
                // RuntimeException catch turns into the same unreadable-response failure as a
                // missing URL.
                Object serverRelativeUrl = ((Map) entry).get("ServerRelativeUrl");
                if (!(serverRelativeUrl instanceof String)) {
                    // Thrown inside this try, so it is replaced by the generic UNREADABLE_RESPONSE
                    // wrapper and its own message appears only in the debug log.
                    throw new IllegalStateException("attachment without a server relative url");
                }
                attachments.add(webApplicationUrl + serverRelativeUrl);
            }
            return attachments;
        } catch (RuntimeException e) {
            log.debug("Could not convert the list item attachments response, siteUrl={}, " +
                    "listFileDirRef={}, itemId={}", siteUrl, listServerRelativeUrl, itemText, e);
            throw SharepointItemRequestException.from(ATTACHMENTS_OPERATION, siteUrl, listServerRelativeUrl, itemText,
                    new IllegalStateException(UNREADABLE_RESPONSE));
        }
    }

    /**
     * Retrieve a folder by its server relative URL through a GET request
     * The return value is a Folder instance when the folder is found and an empty optional otherwise.
     * 
     * @param request The URL to a folder
     * @return The folder or an empty optional
     * @throws SharePointClientException Problem ocurred during retrieval
     */
    public Optional<Folder> getFolderByPath(FolderByPathRequest request) throws SharePointClientException {
        log.debug("Folder by path query [{}]", request.url());
        SearchResultFolder searchResult = get(request, SearchResultFolder.class);
        // Only the first result is used; no results gives an empty optional. Failures from the GET
        // propagate as thrown by get, with no extra wrapping here.
        return searchResult.results().stream().findFirst();
    }

    /**
     * Retrieve an item by its server relative URL through a GET request
     * 
     * @param request The URL to an item
     * @param responseClazz Type of the response object
     * @return The item
     * @throws SharePointClientException Problem ocurred during retrieval
     */
    private <T> T get(FolderByPathRequest request,
            Class<T> responseClazz) throws SharePointClientException {
        log.debug("Folder by path query [{}]", request.url());
        // Unlike the ProcessQuery calls, this GET sends no digest or force-authentication header,
        // and URL encoding before execute is switched off, so request.url() is sent as supplied.
        T result = this.httpClient.request(request.url(), this.sharepointAuthUtil.isClearCookiesEachHttpCall())
            .withAccept(APP_JSON_ODATA)
            .withHeaders(sharepointAuthUtil.getAdditionalHeaders(request.siteCollectionUrl()))
            .withCookies(sharepointAuthUtil.getCookies(request.siteCollectionUrl()))
            .withEncodeUrlBeforeExecute(false)
            .get(responseClazz);
        return result;
    }
}
