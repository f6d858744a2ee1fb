/*
 * Reads list metadata and list facts from SharePoint, mostly through CSOM ProcessQuery POSTs that
 * carry a fresh request digest, forced authentication, extra headers and cookies, plus one OData
 * GET for the highest item ID. A CSOM response is a JSON array, and each map row goes through an
 * error check that throws client exceptions. Metadata calls return the first row whose
 * _ObjectType_ matches the requested type, converted to the caller's class. The attachments probe
 * turns most of those exceptions into an AttachmentCheck result. Failsafe exceptions are mapped by
 * ExceptionsHandler into SharePointClientException and thrown.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointColumnNotFound;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointNoListFoundException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointSignInException;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPListCollection;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

@Slf4j
public class SPListClient {

    /**
     * Accept value for every request here; the CSOM POST bodies themselves are sent as XML.
     */
    private static final String APPLICATION_JSON = "application/json";

    private static final String ATTACHMENT_CHECK_FAILED = "Could not determine if has list item attachments from list.";

    private final SharepointAuthUtil sharepointAuthUtil;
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
     * Looks for the row of type SP.ListCollection; when no row matches, an empty map is what gets
     * converted.
     */
    public SPListCollection getListsFromSite(String siteCollectionUrl, String siteUrl) throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryGetListsRequest();
        Map<String, Object> response = processQueryGenericGetListMetadata(siteCollectionUrl, siteUrl, payload, "SP.ListCollection");
        return JsonSpResponse.convertValue(response, SPListCollection.class);
    }

    public SPList getListMetadataForObjectIdentity(String siteCollectionUrl, String siteUrl, String listObjectIdentity) throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryListMetadataObjectIdentityRequest(listObjectIdentity);
        Map<String, Object> response = processQueryGenericGetListMetadata(siteCollectionUrl, siteUrl, payload, "SP.List");
        return JsonSpResponse.convertValue(response, SPList.class);
    }

    /**
     * Same flow as the object identity variant, except the payload addresses the list by GUID.
     */
    public SPList getListMetadataForGuid(String siteCollectionUrl, String siteUrl, String listGuid) throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryListMetadataGuidRequest(listGuid);
        Map<String, Object> response = processQueryGenericGetListMetadata(siteCollectionUrl, siteUrl, payload, "SP.List");
        return JsonSpResponse.convertValue(response, SPList.class);
    }

    /**
     * Get the list's last item ID, or empty if the list has no items.
     */
    public Optional<String> getLastListItemIdInList(String siteCollectionUrl, String siteUrl, String listObjectIdentity) throws SharePointClientException {
        // Selecting only ID, ordering by ID descending and taking one row makes the single row the
        // highest ID. For example, items with IDs 3, 7 and 12 give "12".
        final String select = "ID";
        String getTopItemOdataUrl = SharepointUtil.removeTrailingSlash(siteUrl)
            + "/_api/Web/Lists(guid'" + SharepointUtil.getListGuidFromObjectIdentity(listObjectIdentity) + "')" +
            "/Items?$top=1&$select=" + select + "&$orderby=ID desc";
        try {
            // Read as a raw Map so that both the JSON and the ATOM shaped bodies become nested
            // maps for the JsonPath reads below.
            Map lastItemIdInListMap = httpClient.request(getTopItemOdataUrl, sharepointAuthUtil.isClearCookiesEachHttpCall())
                .withAccept(APPLICATION_JSON)
                .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
                .get(Map.class);
            log.info("Found last item ID in list map result - url={}", getTopItemOdataUrl);
            int biggestIdInList = 0;

            // Handling request where ODATA format is not json, its ATOM
            try {
                biggestIdInList = JsonPath.read(lastItemIdInListMap, "$.value[0].ID");
            } catch (PathNotFoundException pathNotFoundException) {
                // The ATOM form holds the ID as element text, hence the parse. If this path is
                // also absent, the PathNotFoundException escapes to the outer catch and the list
                // is reported as having no items.
                biggestIdInList = Integer.parseInt(JsonPath.read(lastItemIdInListMap,
                    "$.feed.entry.content.['m:properties'].['d:ID'].['#text']"));
            }

            // The numeric ID is returned as its decimal string.
            return Optional.of(String.valueOf(biggestIdInList));
        } catch (PathNotFoundException e) {
            log.warn("No items found in library - url={}", getTopItemOdataUrl);
            return Optional.empty();
        } catch (FailsafeException e) {
            log.error("Error while processing processQueryGetLastListItemIdInList with getTopItemOdataUrl [{}]", getTopItemOdataUrl, e);
            // Failsafe failures are logged and then rethrown as mapped client exceptions; other
            // runtime errors are not caught here.
            throw ExceptionsHandler.handleClientException(e);
        }
    }

    /**
     * Checks if the list items have attachments.
     * <p>
     * Returns {@link AttachmentCheck.State#NONE} only if the request reports a missing list attachments column,
     * {@link AttachmentCheck.State#FAILED} on other client failures,
     * otherwise {@link AttachmentCheck.State#HAS_ATTACHMENTS}.
     */
    public AttachmentCheck hasListItemsAttachments(String siteCollectionUrl, String siteUrl, String listObjectIdentity) throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryHasListItemsAttachmentsRequest(listObjectIdentity);
        return processQueryHasListItemsAttachments(siteCollectionUrl, siteUrl, payload);
    }

    /**
     * The digest is requested for the site URL, while the extra headers and cookies come from the
     * site collection URL.
     */
    private AttachmentCheck processQueryHasListItemsAttachments(String siteCollectionUrl, String siteUrl, String payload) throws SharePointClientException {
        String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
        // Fetched before the try, so any exception from the digest lookup propagates instead of
        // producing a FAILED result.
        String digestValue = digestProvider.getUpdatedFormDigestInformation(siteUrl);
        StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
        try {
            List responseList = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                .withAccept(APPLICATION_JSON)
                .withHeader("X-RequestForceAuthentication", "true")
                .withHeader("X-RequestDigest", digestValue)
                .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
                .post(entity, List.class);
            // Rows that are not maps are skipped, and the error check throws on an error row.
            // Reaching the return therefore means no row reported an error, and the result is
            // HAS_ATTACHMENTS whatever the rows contain, including for an empty array.
            for (Object nextResponseRow : responseList) {
                if (nextResponseRow instanceof Map) {
                    Map possibleResponseContents = (Map) nextResponseRow;
                    SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
                }
            }

            return AttachmentCheck.hasAttachments();
        } catch (SharepointColumnNotFound e) {
            // A missing-column error is the signal for a list whose items carry no attachments; it
            // is not logged.
            return AttachmentCheck.none();
        } catch (SharepointSignInException e) {
            // Only a missing security token counts as a failed check; other sign-in errors propagate
            if (e.getKind() == SharepointSignInException.Kind.NO_SECURITY_TOKEN) {
                log.error(ATTACHMENT_CHECK_FAILED, e);
                return AttachmentCheck.failed(e);
            } else {
                // Rethrown unchanged, so the caller sees this sign-in error rather than a FAILED
                // result.
                throw e;
            }
        } catch (SharePointClientException e) {
            log.error(ATTACHMENT_CHECK_FAILED, e);
            // Any other client exception from the error check becomes FAILED, with the exception
            // kept for the caller.
            return AttachmentCheck.failed(e);

        } catch (FailsafeException e) {
            log.error(ATTACHMENT_CHECK_FAILED, e);
            // Failsafe failures are not turned into FAILED; they are thrown as mapped client
            // exceptions.
            throw ExceptionsHandler.handleClientException(e);
        }
    }

    /**
     * The type argument selects which row is returned. For example, getListMetadataForGuid passes
     * "SP.List", so the first map row whose _ObjectType_ equals "SP.List" comes back, and the rows
     * before it are still error-checked.
     */
    private Map<String, Object> processQueryGenericGetListMetadata(String siteCollectionUrl,
                                                                   String siteUrl,
                                                                   String payload,
                                                                   String type) throws SharePointClientException {
        String digestValue = digestProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
        String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
        try {
            StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
            List responseList = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                .withAccept(APPLICATION_JSON)
                .withHeader("X-RequestForceAuthentication", "true")
                .withHeader("X-RequestDigest", digestValue)
                .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
                .post(entity, List.class);
            for (Object nextResponseRow : responseList) {
                if (nextResponseRow instanceof Map) {
                    Map possibleResponseContents = (Map) nextResponseRow;
                    // The error check runs before the type test, so an error row throws even when
                    // a later row would match; rows after the match are never checked.
                    SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
                    if (type.equals(possibleResponseContents.get("_ObjectType_"))) {
                        return possibleResponseContents;
                    }
                }
            }
        } catch (SharepointNoListFoundException e) {

            // Rethrown unchanged. Other client exceptions from the error check also leave the
            // method, as its throws clause allows.
            throw e;
        } catch (FailsafeException e) {
            // The log names siteUrl, not the ProcessQuery URL that was actually called.
            log.error("Error while processing processGenericQueryGetSiteMetadata with url [{}]", siteUrl, e);
            throw ExceptionsHandler.handleClientException(e);
        }
        // Reached when the array holds no map row of the requested type.
        return Collections.emptyMap();
    }
}
