/*
 * Retrieves SharePoint taxonomy term groups, term sets and terms by posting CSOM ProcessQuery XML
 * payloads built from classpath templates. Each public method builds its payload, passes it to
 * postRequest with the object type it expects back, converts the matching response row into a
 * response type and returns that type's list. postRequest adds a fresh form digest, authentication
 * headers and cookies to every call, then scans the JSON array reply for the first object row of
 * the requested type. Client errors are logged, and the public methods then return an empty list.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTerm;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTermCollection;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTermGroup;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTermSet;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTermSetCollection;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.TaxonomyTermStore;
import com.ixsadex.connector.plugins.sharepoint.util.ResourcesLoaderHelper;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Client to query SharePoint Term Store.
 */
@Slf4j
public class TermStoreClient {
    private static final String TERM_GROUPS_RESOURCES = "/impl/def/xml/process-query-get-term-groups-template.xml";
    /**
     * Loaded once when the class initializes and shared by every instance; the term-groups payload
     * takes no arguments and is sent as is.
     */
    private static final String GET_TERM_GROUPS_TEMPLATE = ResourcesLoaderHelper.loadResource(TERM_GROUPS_RESOURCES);

    private static final String TERM_SETS_RESOURCES = "/impl/def/xml/process-query-get-term-sets-template.xml";
    /**
     * Holds a format specifier that receives the term-group identity in
     * getProcessQueryGetTermSetsTemplate.
     */
    private static final String GET_TERM_SETS_TEMPLATE = ResourcesLoaderHelper.loadResource(TERM_SETS_RESOURCES);

    private static final String TERM_RESOURCES = "/impl/def/xml/process-query-get-terms-template.xml";
    private static final String GET_TERMS_TEMPLATE = ResourcesLoaderHelper.loadResource(TERM_RESOURCES);

    private final SharepointHttpClient httpClient;
    private final SharepointAuthUtil sharepointAuthUtil;
    private final DigestValueProvider digestValueProvider;

    @Inject
    public TermStoreClient(SharepointHttpClient httpClient, DigestValueProvider digestValueProvider, SharepointAuthUtil sharepointAuthUtil) {
        this.httpClient = httpClient;
        this.digestValueProvider = digestValueProvider;
        this.sharepointAuthUtil = sharepointAuthUtil;
    }

    /**
     * The same groups payload is sent for every site collection; only the target URL changes.
     */
    public List<TaxonomyTermGroup> getTaxonomyTermGroups(String siteCollectionUrl) {
        String payload = getProcessQueryGetTermGroupsTemplate();

        try {
            Map<String, Object> response = postRequest(siteCollectionUrl, payload, "SP.Taxonomy.TermStore");

            TaxonomyTermStore taxonomyTermStore = JsonSpResponse.convertValue(response, TaxonomyTermStore.class);

            return taxonomyTermStore.taxonomyTermGroup();
        } catch (SharePointClientException e) {
            // The exception is logged and not rethrown, so callers see an empty list both on
            // failure and when no groups exist.
            log.error("Error requesting taxonomy term groups for siteCollectionUrl {}", siteCollectionUrl, e);
        }

        return Collections.emptyList();
    }

    public List<TaxonomyTermSet> getTaxonomyTermSets(String siteCollectionUrl, String termGroupObjectIdentity) {
        String payload = getProcessQueryGetTermSetsTemplate(termGroupObjectIdentity);

        try {
            // The type string must match the _ObjectType_ value of the result row, or postRequest
            // finds no row and returns an empty map.
            Map<String, Object> response = postRequest(siteCollectionUrl, payload, "SP.Taxonomy.TermSetCollection");

            TaxonomyTermSetCollection taxonomyTermSetCollection = JsonSpResponse.convertValue(response, TaxonomyTermSetCollection.class);

            return taxonomyTermSetCollection.taxonomyTermSets();
        } catch (SharePointClientException e) {
            log.error(
                    "Error requesting taxonomy term sets {} in siteCollection {}",
                    termGroupObjectIdentity,
                    siteCollectionUrl,
                    e
            );
        }

        return Collections.emptyList();
    }

    public List<TaxonomyTerm> getTaxonomyTerms(String siteCollectionUrl, String termSetObjectIdentity) {
        String payload = getProcessQueryGetTermsTemplate(termSetObjectIdentity);

        try {
            Map<String, Object> response = postRequest(siteCollectionUrl, payload, "SP.Taxonomy.TermCollection");

            TaxonomyTermCollection taxonomyTermCollection = JsonSpResponse.convertValue(response, TaxonomyTermCollection.class);

            return taxonomyTermCollection.taxonomyTerms();
        } catch (SharePointClientException e) {
            log.error(
                    "Error requesting taxonomy terms from set {} in siteCollectionUrl {}",
                    termSetObjectIdentity,
                    siteCollectionUrl,
                    e
            );
        }

        return Collections.emptyList();
    }

    private Map<String, Object> postRequest(String siteCollectionUrl, String payload, String type)
            throws SharePointClientException {
        final String restUrl = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
        // A digest is fetched per request for this site collection and sent as X-RequestDigest,
        // which SharePoint requires on POST calls.
        String digestValue = this.digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);

        try {
            // The reply is read as a JSON array of mixed entries, so the element type is unchecked
            // and each entry is tested below.
            @SuppressWarnings("unchecked")
            final List<Object> responseList = httpClient.request(restUrl, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withAccept("application/json")
                    .withHeader("X-RequestForceAuthentication", "true")
                    .withHeader("X-RequestDigest", digestValue)
                    .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                    .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
                    .post(new StringEntity(payload, ContentType.TEXT_XML), List.class);

            // Return the first response row whose object type matches the requested type
            for (Object nextResponseRow : responseList) {
                // Entries that are not JSON objects carry no _ObjectType_ and are skipped.
                if (!(nextResponseRow instanceof Map)) {
                    continue;
                }

                Map possibleResponseContents = (Map) nextResponseRow;

                // Each object row goes through error checking before its type is compared, so an
                // error in any row reached before the match is seen first.
                SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, restUrl);

                // For example, a term-sets call passes "SP.Taxonomy.TermSetCollection"; the first
                // row whose _ObjectType_ equals it is returned and any later rows are ignored.
                if (type.equals(possibleResponseContents.get("_ObjectType_"))) {
                    return possibleResponseContents;
                }
            }
        } catch (FailsafeException e) {
            // Failsafe failures from the HTTP call are translated into a
            // SharePointClientException, which the public methods catch and log.
            throw ExceptionsHandler.handleClientException(e);
        }

        // Reached when no row matches the requested type; an empty map is returned instead of an
        // exception.
        return Collections.emptyMap();
    }

    private static String getProcessQueryGetTermGroupsTemplate() {
        return GET_TERM_GROUPS_TEMPLATE;
    }

    private static String getProcessQueryGetTermSetsTemplate(String termGroupObjectIdentity) {
        // The identity is substituted into the template's format specifier as given, with no
        // escaping.
        return String.format(GET_TERM_SETS_TEMPLATE, termGroupObjectIdentity);
    }

    private static String getProcessQueryGetTermsTemplate(String termSetObjectIdentity) {
        // Works like the term-sets builder, but fills the terms template with the term-set
        // identity.
        return String.format(GET_TERMS_TEMPLATE, termSetObjectIdentity);
    }
}
