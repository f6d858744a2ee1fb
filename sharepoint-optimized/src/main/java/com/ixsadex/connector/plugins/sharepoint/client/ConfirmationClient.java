/*
 * Sends a CSOM ProcessQuery POST to a site collection with forced authentication and a fresh
 * request digest, and reports only the HTTP status code as a ConfirmationResponse. Client
 * failures, whether wrapped by Failsafe or thrown directly, are logged and turned into a response
 * that carries the failure's status code and error text. The response is passed to release in a
 * finally block on every path out of the request. A failure whose status code makes the response
 * read as OK is thrown as a runtime exception instead of being returned.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;

import java.io.IOException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

@Slf4j
public class ConfirmationClient {

    /**
     * SLF4J template whose single placeholder takes the site collection URL; the exception passed
     * after it is logged with its stack trace.
     */
    private static final String CONFIRMATION_FAILED = "Confirmation request failed for site collection url={}";
    private final SharepointHttpClient httpClient;
    private final SharepointAuthUtil sharepointAuthUtil;
    private final DigestValueProvider digestValueProvider;

    @Inject
    public ConfirmationClient(SharepointHttpClient httpClient,
                              SharepointAuthUtil sharepointAuthUtil,
                              DigestValueProvider digestValueProvider) {
        this.httpClient = httpClient;
        this.sharepointAuthUtil = sharepointAuthUtil;
        this.digestValueProvider = digestValueProvider;
    }

    public ConfirmationResponse confirmationRequest(String siteCollectionUrl) {
        try {
            String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
            String payload = SharepointCSOMUtil.getProcessQueryGetSiteCollection(false);
            // Declared outside the inner try so the finally block can reach it. It stays null if
            // the request throws before returning, and release treats null as nothing to do.
            CloseableHttpResponse response = null;
            try {
                response = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withHeader("Accept", "text/xml")
                    .withHeader("X-RequestForceAuthentication", "true")
                    .withHeader("X-RequestDigest", digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl))
                    .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
                    .post(new StringEntity(payload, ContentType.TEXT_XML));
                // Only the status code is read; the body is left for release to drain.
                return new ConfirmationResponse(response.getStatusLine().getStatusCode());
            } finally {
                // The check only reads the part of the response that matters, so it must
                // still consume and close it, or the pooled connection leaks.
                release(response);
            }
        } catch (FailsafeException e) {
            // The handler maps the Failsafe wrapper to a SharePointClientException, whose status
            // code the returned response reports.
            SharePointClientException exception = ExceptionsHandler.handleClientException(e);
            log.warn(CONFIRMATION_FAILED, siteCollectionUrl, e);
            // The Failsafe exception itself is passed as the failure, so the response's error text
            // describes what was actually thrown.
            return failedResponse(exception, e);
        } catch (SharePointClientException e) {
            log.warn(CONFIRMATION_FAILED, siteCollectionUrl, e);
            return failedResponse(e, e);
        }
    }

    /**
     * The entity is consumed and the response closed in separate try blocks, so a failure while
     * draining still lets close run. Errors are logged at debug by class name only and never
     * propagate, so they cannot replace the result or an exception already leaving the try.
     */
    private static void release(CloseableHttpResponse response) {
        if (response == null) {
            return;
        }
        try {
            EntityUtils.consume(response.getEntity());
        } catch (IOException | RuntimeException ex) {
            log.debug("Could not consume the entity of a site collection check response: {}", ex.getClass().getName());
        }
        try {
            response.close();
        } catch (IOException | RuntimeException ex) {
            log.debug("Could not close a site collection check response: {}", ex.getClass().getName());
        }
    }

    /**
     * root supplies the status code and the message of any thrown exception; failure supplies the
     * error text of the returned response. If root's status code makes isOk() true, a
     * SharepointRuntimeException is thrown rather than returning a response that reads as
     * confirmed.
     */
    private static ConfirmationResponse failedResponse(SharePointClientException root, Exception failure) {
        ConfirmationResponse response = new ConfirmationResponse(root.getStatusCode(), ErrorText.of(failure));
        // A failed request must never be reported as a successful confirmation.
        if (response.isOk()) {
            throw new SharepointRuntimeException(ErrorText.of(root), failure);
        }
        return response;
    }
}
