/*
 * Obtains a SharePoint form digest for a site collection by POSTing to its context-info URL and
 * taking the first FormDigestValue from the JSON reply. getUpdatedFormDigestInformation first
 * checks a per-URL cache. On a miss, it optionally sends a preemptive request and then sends the
 * digest request through a retryer that repeats while the result is null. A non-200 reply is
 * closed and raised as a client exception, and failures that reach the public method are logged
 * and converted by ExceptionsHandler.
 */
package com.ixsadex.connector.plugins.sharepoint.provider;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.ixsadex.connector.plugins.sharepoint.client.SharepointAuthUtil;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.retryer.SharepointFailsafeRetryer;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.fusion.connector.component.Retryer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;

@Slf4j
public class DigestValueProvider {

    private static final String DIGEST_PROCESSING_ERROR_FORMAT = "Error while processing getUpdatedFormDigestInformation with site collection URL [{}]";

    private final SharepointHttpClient httpClient;
    /**
     * Holds at most 50,000 site-collection URLs, and each digest expires 30 seconds after it is
     * written, so a new request is made at most every 30 seconds per URL.
     */
    private final Cache<String, String> digestCache = CacheBuilder.newBuilder()
            .maximumSize(50_000)
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build();
    private final Retryer retryEmptyResponses;
    private final SharepointAuthUtil sharepointAuthUtil;
    private final AuthChecker authChecker;

    @Inject
    public DigestValueProvider(SharepointConfig config, SharepointHttpClient httpClient, SharepointAuthUtil sharepointAuthUtil, AuthChecker authChecker) {
        // The retryer takes its settings from the config and also retries whenever the call
        // returns null.
        this.retryEmptyResponses = new SharepointFailsafeRetryer(config).withRetryIf(Objects::isNull);
        this.sharepointAuthUtil = sharepointAuthUtil;
        this.httpClient = httpClient;
        this.authChecker = authChecker;
    }
    
    /**
     * @param siteCollectionUrl the URL of a site collection.
     * @return a form digest to be used in another request in order to authorize
     * @throws SharePointClientException if the form digest cannot be obtained
     */
    public String getUpdatedFormDigestInformation(final String siteCollectionUrl) throws SharePointClientException {
        try {
            // Guava runs the loader only on a cache miss. A checked failure from the loader
            // arrives wrapped in ExecutionException and an unchecked one in
            // UncheckedExecutionException, and each branch logs the URL before converting.
            return digestCache.get(siteCollectionUrl, () -> this.getUpdatedFormDigestInformationRestImpl(siteCollectionUrl));
        } catch (ExecutionException e) {
            log.error(DIGEST_PROCESSING_ERROR_FORMAT, siteCollectionUrl, e);
            throw ExceptionsHandler.handleClientException(e);
        } catch (FailsafeException e) {
            log.error(DIGEST_PROCESSING_ERROR_FORMAT, siteCollectionUrl, e);
            throw ExceptionsHandler.handleClientException(e);
        } catch (UncheckedExecutionException e) {
            log.error(DIGEST_PROCESSING_ERROR_FORMAT, siteCollectionUrl, e);
            throw ExceptionsHandler.handleClientException(e);
        }
    }

    private String getUpdatedFormDigestInformationRestImpl(String siteCollectionUrl) throws SharePointClientException {
        // preemptiveRequest derives this same context-info URL again on its own.
        final String url = SharepointCSOMUtil.urlToContextInfo(siteCollectionUrl);

        // send a preemptive request first when connected to SharePoint Online
        preemptiveRequest(siteCollectionUrl);

        // Each attempt builds and sends a new request, so a null digest leads to a fully repeated
        // call.
        return retryEmptyResponses.get(() -> {
            try {
                // The request is posted with no body and forces authentication through a header
                // that the preemptive request strips out.
                final CloseableHttpResponse response = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                        .withHeader(HttpHeaders.ACCEPT, "text/xml")
                        .withHeader(HttpHeaders.ACCEPT, "application/json; odata=verbose")
                        .withHeader(HttpHeaders.CONTENT_TYPE, "application/json;odata=verbose")
                        .withHeader("X-RequestForceAuthentication", "true")
                        .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                        .post(null);

                final int status = response.getStatusLine().getStatusCode();

                // Any status other than 200, including other 2xx codes, is treated as a failure.
                if (status != HttpURLConnection.HTTP_OK) {
                    // The response is closed here because the success path only closes the entity
                    // stream inside getDigestValue.
                    closeFailedResponse(response);
                    throw new SharePointClientException(status, "the form digest request did not answer 200");
                }

                return getDigestValue(response);
            } catch (IOException e) {
                // The error is logged with the URL and rethrown, so the retryer still sees the
                // IOException.
                log.error(DIGEST_PROCESSING_ERROR_FORMAT, siteCollectionUrl, e);
                throw e;
            }
        });
    }

    /**
     * Sends a preemptive request when connected to SharePoint Online; otherwise it is skipped.
     * Failsafe errors are passed up to the caller, other failures are only logged.
     */
    private void preemptiveRequest(String siteCollectionUrl) throws SharePointClientException {
        // When the checker does not report SharePoint Online, no request is sent at all.
        if (!authChecker.isSharepointOnline()) {
            return;
        }

        final String url = SharepointCSOMUtil.urlToContextInfo(siteCollectionUrl);

        final Map<String, Object> additionalHeaders = sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl);
        // The preemptive POST omits these two headers, while the digest request sends the full
        // header set.
        additionalHeaders.remove("X-FORMS_BASED_AUTH_ACCEPTED");
        additionalHeaders.remove("X-RequestForceAuthentication");

        try (final CloseableHttpResponse response = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                .withHeaders(additionalHeaders)
                .post(null)) {
            // try-with-resources closes the response, and only its status is used.
            log.info("Preemptive request status: {}", response.getStatusLine().getStatusCode());
        } catch (FailsafeException e) {
            throw ExceptionsHandler.handleClientException(e);
        } catch (IOException | RuntimeException e) {
            log.debug("Preemptive request failed, continuing: {}", e.getMessage());
        }
    }

    /**
     * Errors while closing are swallowed so they cannot replace the status exception the caller
     * throws next.
     */
    private void closeFailedResponse(CloseableHttpResponse response) {
        try {
            response.close();
        } catch (IOException | RuntimeException e) {
            log.debug("Closing the form digest response failed, continuing: {}", e.getMessage());
        }
    }

    /**
     * Reads the whole body as UTF-8. The deep-scan path $..FormDigestValue collects matching
     * properties at any depth, and the first match is trimmed. No match makes get(0) throw
     * IndexOutOfBoundsException, and a null value makes trim throw NullPointerException.
     */
    private String getDigestValue(CloseableHttpResponse response) throws Exception {
        try (final InputStream is = response.getEntity().getContent()) {
            final String json = IOUtils.toString(is, StandardCharsets.UTF_8);
            final DocumentContext jsonPathParser = JsonPath.parse(json);
            final List<String> formDigestValueList = jsonPathParser.read("$..FormDigestValue");
            final String digestValue = formDigestValueList.get(0);
            return digestValue.trim();
        }
    }
}
