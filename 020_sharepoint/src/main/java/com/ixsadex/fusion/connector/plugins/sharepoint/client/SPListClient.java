/*
 * Fetches SharePoint list metadata by posting CSOM ProcessQuery XML payloads built by
 * SharepointCSOMUtil, and finds a list's highest item ID with one OData GET. Each CSOM call gets a
 * form digest from DigestValueProvider and sends it through SharepointHttpClient, together with
 * the extra headers and cookies that SharepointAuthUtil supplies for the site collection. The
 * returned JSON array is then scanned: each map row is passed to handleErrorsIfPresent, and the
 * first row whose _ObjectType_ equals the expected type is used. Matching rows become SPList or
 * SPListCollection through JsonSpResponse.convertValue. The class holds only its injected
 * collaborators and keeps no state between calls.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointColumnNotFound;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointNoListFoundException;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPListCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Sharepoint List Client to obtain information about a document list via CSOM
 */
@Slf4j
public class SPListClient {

    /**
     * Supplies the clear-cookies flag, the extra headers and the cookies for every request;
     * headers and cookies are looked up by site collection URL.
     */
    private final SharepointAuthUtil sharepointAuthUtil;
    /**
     * Source of the X-RequestDigest value needed by the CSOM POSTs; the OData GET in
     * getLastListItemIdInList does not use it.
     */
    private final DigestValueProvider digestProvider;
    private final SharepointHttpClient httpClient;

    @Inject
    public SPListClient(SharepointHttpClient httpClient,
                        DigestValueProvider digestProvider,
                        SharepointAuthUtil sharepointAuthUtil) {
        this.sharepointAuthUtil = sharepointAuthUtil;
        this.digestProvider = digestProvider;
        this.httpClient = httpClient;
    }

    /**
     * Requests every list of siteUrl. If no row of type SP.ListCollection comes back, the
     * conversion receives an empty map, not null.
     */
    public SPListCollection getListsFromSite(String siteCollectionUrl, String siteUrl) throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryGetListsRequest();
        Map<String, Object> response = processQueryGenericGetListMetadata(siteCollectionUrl, siteUrl, payload, "SP.ListCollection");
        return JsonSpResponse.convertValue(response, SPListCollection.class);
    }

    /**
     * Same flow as getListMetadataForGuid, but the payload names the list by its CSOM object
     * identity string instead of a GUID.
     */
    public SPList getListMetadataForObjectIdentity(String siteCollectionUrl, String siteUrl, String listObjectIdentity) throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryListMetadataObjectIdentityRequest(listObjectIdentity);
        Map<String, Object> response = processQueryGenericGetListMetadata(siteCollectionUrl, siteUrl, payload, "SP.List");
        return JsonSpResponse.convertValue(response, SPList.class);
    }

    public SPList getListMetadataForGuid(String siteCollectionUrl, String siteUrl, String listGuid) throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryListMetadataGuidRequest(listGuid);
        Map<String, Object> response = processQueryGenericGetListMetadata(siteCollectionUrl, siteUrl, payload, "SP.List");
        return JsonSpResponse.convertValue(response, SPList.class);
    }

    /**
     * Attempts to get the ID of the last item in ListObjectIdentity list
     */
    public Optional<String> getLastListItemIdInList(String siteCollectionUrl, String siteUrl, String listObjectIdentity)
            throws SharePointClientException {
        // Only the ID column is selected, so each returned item carries just its ID.
        final String select = "ID";

        // Ordering by ID descending with $top=1 returns only the item with the highest ID. For
        // example, a siteUrl ending in /sites/a/ loses its trailing slash and becomes
        // /sites/a/_api/Web/Lists(guid'G')/Items?$top=1&$select=ID&$orderby=ID desc, where G is
        // the GUID taken from the object identity.
        String getTopItemOdataUrl = SharepointUtil.removeTrailingSlash(siteUrl)
                + "/_api/Web/Lists(guid'" + SharepointUtil.getListGuidFromObjectIdentity(listObjectIdentity) + "')/Items?$top=1&$select=" + select + "&$orderby=ID desc";
        try {
            // This is a plain GET with no digest header; the body is parsed into a raw Map so that
            // either response shape below can be read.
            Map lastItemIdInListMap = httpClient.request(getTopItemOdataUrl, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withAccept("application/json")
                    .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                    .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
                    .get(Map.class);
            log.info("Found last item ID in list map result - url={}", getTopItemOdataUrl);
            int biggestIdInList = 0;
            try {
                // The JSON light shape is tried first. If that path is absent, the Atom-style feed
                // shape below is tried instead.
                biggestIdInList = JsonPath.read(lastItemIdInListMap, "$.value[0].ID");
            } catch (PathNotFoundException e) {
                // In the feed shape the ID is a text node, so it is parsed from a string. If this
                // path is absent too, the PathNotFoundException reaches the outer catch.
                biggestIdInList = Integer.parseInt(JsonPath.read(lastItemIdInListMap,
                        "$.feed.entry.content.['m:properties'].['d:ID'].['#text']"));
            }
            return Optional.of(String.valueOf(biggestIdInList));
        } catch (PathNotFoundException e) {
            // Reached when neither path exists, for example on a list with no items; the caller
            // gets an empty Optional, not an error.
            log.warn("No items found in library - url={}", getTopItemOdataUrl);
            return Optional.empty();
        } catch (FailsafeException e) {
            log.error("Error while processing processQueryGetLastListItemIdInList with getTopItemOdataUrl [{}]",
                    getTopItemOdataUrl, e);
            // Failures from the HTTP layer arrive wrapped in FailsafeException and are converted
            // into a SharePointClientException.
            throw ExceptionsHandler.handleClientException(e);
        }
    }

    /**
     * Answers whether the list supports item attachments: true unless the CSOM response raises
     * SharepointColumnNotFound or another SharePointClientException.
     */
    public boolean hasListItemsAttachments(String siteCollectionUrl, String siteUrl, String listObjectIdentity)
            throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryHasListItemsAttachmentsRequest(listObjectIdentity);
        return processQueryHasListItemsAttachments(siteCollectionUrl, siteUrl, payload);
    }

    private boolean processQueryHasListItemsAttachments(String siteCollectionUrl, String siteUrl, String payload) throws SharePointClientException {
        String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
        // Unlike the metadata queries, this digest is requested for siteUrl and not for
        // siteCollectionUrl.
        String digestValue = digestProvider.getUpdatedFormDigestInformation(siteUrl);

        StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
        try {
            List responseList = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withAccept("application/json")
                    .withHeader("X-RequestForceAuthentication", "true")
                    .withHeader("X-RequestDigest", digestValue)
                    .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                    .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
                    .post(entity, List.class);

            // Rows are only checked for errors and no content is read, so a response with no error
            // rows means true.
            for (Object nextResponseRow : responseList) {
                if (nextResponseRow instanceof Map) {
                    Map possibleResponseContents = (Map)nextResponseRow;
                    SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
                }
            }
            return true;
        } catch (SharepointColumnNotFound e) {
            // We expect to get this if the list doesn't have item attachments enabled
            return false;
        } catch (SharePointClientException e) {
            // Any other client error is also reported as false, so the caller can't tell a failed
            // call from a list without attachments.
            log.error("Could not determine if has list item attachments from list.", e);
            return false;
        }
    }

    private Map<String, Object> processQueryGenericGetListMetadata(String siteCollectionUrl, String siteUrl,
                                                                   String payload, String type)
            throws SharePointClientException {

        // The digest is fetched for the site collection, while the ProcessQuery URL is built from
        // siteUrl.
        String digestValue = digestProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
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
            // The first map row whose _ObjectType_ equals type is returned at once, so rows after
            // it are never error-checked.
            for (Object nextResponseRow : responseList) {
                if (nextResponseRow instanceof Map) {
                    Map possibleResponseContents = (Map) nextResponseRow;
                    SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
                    if (type.equals(possibleResponseContents.get("_ObjectType_"))) {
                        return possibleResponseContents;
                    }
                }
            }
        } catch (SharepointNoListFoundException e) {
            // Passed to the caller unchanged; it is not wrapped by ExceptionsHandler.
            throw e;
        } catch (FailsafeException e) {
            log.error("Error while processing processGenericQueryGetSiteMetadata with url [{}]", siteUrl, e);
            // Only FailsafeException is translated here; other SharePointClientExceptions
            // propagate as thrown.
            throw ExceptionsHandler.handleClientException(e);
        }
        // Reached when no row has the requested _ObjectType_; callers then convert an empty map.
        return Collections.emptyMap();
    }

}
