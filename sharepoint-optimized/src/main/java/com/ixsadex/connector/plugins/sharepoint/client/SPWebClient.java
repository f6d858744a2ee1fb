/*
 * Fetches metadata for SharePoint sites and subsites by posting CSOM ProcessQuery XML payloads and
 * picking the matching object out of the JSON list that comes back. Each public method builds its
 * payload through SharepointCSOMUtil, with three of them varying it by whether app-only auth is
 * active. It then passes the expected _ObjectType_ name to the shared private helper and converts
 * the returned map into a Web or WebCollection. The helper gets a form digest for the site
 * collection, sends the POST with auth headers and scans the response rows. Failsafe failures are
 * logged there and rethrown through ExceptionsHandler as SharePointClientException.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.WebCollection;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.jodah.failsafe.FailsafeException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPWebClient {
    private static final Logger logger = LoggerFactory.getLogger(SPWebClient.class);
    private final SharepointAuthUtil sharepointAuthUtil;
    private final DigestValueProvider digestProvider;
    private final SharepointHttpClient httpClient;
    private final AuthChecker authChecker;

    @Inject
    public SPWebClient(SharepointHttpClient httpClient, DigestValueProvider digestProvider,
                       SharepointAuthUtil sharepointAuthUtil, AuthChecker authChecker) {
        this.sharepointAuthUtil = sharepointAuthUtil;
        this.digestProvider = digestProvider;
        this.httpClient = httpClient;
        this.authChecker = authChecker;
    }

    public Web getSiteCollectionMetadata(String siteCollectionUrl) throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryGetSiteCollection(authChecker.isAppOnlyAuth());
        // The site collection URL serves both as the request target and as the source of the form
        // digest.
        Map<String, Object> response = processGenericQueryGetSiteMetadata(siteCollectionUrl, siteCollectionUrl, payload, "SP.Web");
        return JsonSpResponse.convertValue(response, Web.class);
    }

    public WebCollection getSubSites(String siteCollectionUrl, String siteUrl) throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessqueryGetSubwebsForCurrentUserTemplate();
        // The request goes to the given site, but the digest and extra headers still come from the
        // site collection.
        Map<String, Object> response = processGenericQueryGetSiteMetadata(siteCollectionUrl, siteUrl, payload, "SP.WebCollection");
        return JsonSpResponse.convertValue(response, WebCollection.class);
    }

    public Web getSiteMetadataForSiteGuid(String siteCollectionUrl, String siteGuid) throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryGetSiteByGuid(siteGuid, authChecker.isAppOnlyAuth());
        Map<String, Object> response = processGenericQueryGetSiteMetadata(siteCollectionUrl, siteCollectionUrl, payload, "SP.Web");
        return JsonSpResponse.convertValue(response, Web.class);
    }

    public Web getSiteMetadataForSiteUrl(String siteCollectionUrl, String relativeUrl) throws SharePointClientException {
        String payload = SharepointCSOMUtil.getProcessQueryGetSiteByUrl(authChecker.isAppOnlyAuth());
        // The leading character of relativeUrl is dropped and a slash is put back, so "/hr" on a
        // web application gives its URL plus "/hr". A relativeUrl of "/" or "" is shorter than 2
        // and yields the bare web application URL.
        String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + (relativeUrl.length() < 2 ? "" : "/" + relativeUrl.substring(1));
        Map<String, Object> response = processGenericQueryGetSiteMetadata(siteCollectionUrl, siteUrl, payload, "SP.Web");
        return JsonSpResponse.convertValue(response, Web.class);
    }

    private Map<String, Object> processGenericQueryGetSiteMetadata(String siteCollectionUrl, String siteUrl, String payload, String type) throws SharePointClientException {
        String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
        // The digest is always fetched for the site collection, even when siteUrl points at a
        // subsite.
        String digestValue = digestProvider.getUpdatedFormDigestInformation(siteCollectionUrl);

        StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
        List responseList;
        try {
            Map<String, Object> additionalHeaders = sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl);
            // The client is told whether to clear cookies before each call, as set in the auth
            // settings.
            SharepointHttpClient.Request request = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withHeader("Accept", "text/xml").withHeader("X-RequestForceAuthentication", "true")
                    .withHeader("X-RequestDigest", digestValue).withHeaders(additionalHeaders);
            // The body is parsed as a raw List because CSOM returns a mixed array of status
            // objects and result objects.
            responseList = request.post(entity, List.class);
        } catch (FailsafeException e) {
            logger.error("Error while processing processGenericQueryGetSiteMetadata with url [{}]", siteUrl, e);
            throw ExceptionsHandler.handleClientException(e);
        }

        // Rows are checked in order and the first map whose _ObjectType_ equals type wins. Non-map
        // rows are skipped, and rows after the match are never checked for errors.
        for (Object nextResponseRow : responseList) {
            if (nextResponseRow instanceof Map) {
                Map possibleResponseContents = (Map) nextResponseRow;
                SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
                // Calling equals on type keeps a row without an _ObjectType_ key from throwing.
                if (type.equals(possibleResponseContents.get("_ObjectType_"))) {
                    return possibleResponseContents;
                }
            }
        }
        // An empty map is returned when no row has the expected type.
        return Collections.emptyMap();
    }
}
