/*
 * Checks that the configured SharePoint credentials can reach one site collection or list all site
 * collections, and turns HTTP 401 replies into SharepointConnectionException. verifyConnection
 * does nothing unless the AuthChecker reports OAuth or NTLM. With a site path, it joins the path
 * onto the web application URL and calls the ValidationClient. Otherwise it lists site collections
 * over REST for OAuth or through SOAPContent for NTLM. For a single site, client errors other than
 * 401 are only logged, while for the listing every client error ends the check; close shuts the
 * HTTP client both request clients share.
 */
package com.ixsadex.connector.plugins.sharepoint.validator;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.connector.plugins.sharepoint.client.SharepointAuthUtil;
import com.ixsadex.connector.plugins.sharepoint.client.ValidationClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointConnectionException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.connector.plugins.sharepoint.online.SharepointOnlineAuthenticator;
import com.ixsadex.connector.plugins.sharepoint.request.SiteCollectionsPageRequest;

import java.io.Closeable;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.CloseableHttpResponse;

@Slf4j
public class ConnectionVerifier implements Closeable {

    /**
     * Logged when a single-site check fails with a status other than 401, after which verification
     * carries on as if it had passed.
     */
    private static final String MESSAGE = "There a was non-authorization problem with URI: [{}], Error message: [{}], let's continue";

    private final SharepointHttpClient sharepointHttpClient;

    private final SOAPContent soapClient;
    private final SharepointAuthUtil authUtil;
    private final ValidationClient validationClient;
    private final AuthChecker authChecker;


    @Inject
    public ConnectionVerifier(SharepointHttpClient sharepointHttpClient, SharepointAuthUtil sharepointAuthUtil, AuthChecker authChecker) {
        this.sharepointHttpClient = sharepointHttpClient;
        this.authUtil = sharepointAuthUtil;
        // Both request clients are built on the same HTTP client and auth util, so closing this
        // verifier closes the client they use.
        this.soapClient = new SOAPContent(sharepointHttpClient, this.authUtil, authChecker);
        this.authChecker = authChecker;
        this.validationClient = new ValidationClient(sharepointHttpClient, authUtil);
    }

    private ConnectionVerifier(SharepointConfig config, SOAPContent soapClient, ValidationClient validationClient, SharepointHttpClient sharepointHttpClient, AuthChecker authChecker,
                               SharepointOnlineAuthenticator spoAuthenticator, LoginSessionStore loginSessionStore) {
        this.sharepointHttpClient = sharepointHttpClient;
        // The auth util here is built from config and is not handed to the supplied soapClient or
        // validationClient, which keep whatever they were built with.
        this.authUtil = new SharepointAuthUtil(config, spoAuthenticator, loginSessionStore, authChecker);
        this.soapClient = soapClient;
        this.authChecker = authChecker;
        this.validationClient = validationClient;
    }

    @VisibleForTesting
    public static ConnectionVerifier create(SharepointConfig config, SOAPContent soapClient, ValidationClient validationClient, SharepointHttpClient sharepointHttpClient, AuthChecker authChecker,
                                            SharepointOnlineAuthenticator spoAuthenticator, LoginSessionStore loginSessionStore) {
        return new ConnectionVerifier(config, soapClient, validationClient, sharepointHttpClient, authChecker, spoAuthenticator, loginSessionStore);
    }

    public void verifyConnection(String webApplicationUrl, String site) throws SharepointConnectionException {
        // Any other authentication type skips every check; nothing is thrown, so the caller treats
        // it as success, and the success line is not logged.
        if (!validateAuthentication()) {
            return;
        }

        if (!Strings.isNullOrEmpty(site)) {
            webApplicationUrl = webApplicationUrl(webApplicationUrl);
            String siteCollectionUrl = siteCollectionUrl(webApplicationUrl, site);
            verifySite(siteCollectionUrl, site);
        } else {
            // On this branch the URL is passed on untrimmed.
            verifySites(webApplicationUrl);
        }

        log.info("Authentication was successful");
    }

    private String webApplicationUrl(String webApplicationUrl) {
        if (webApplicationUrl != null && webApplicationUrl.endsWith("/") && webApplicationUrl.length() > 1) {
            webApplicationUrl = webApplicationUrl.substring(0, webApplicationUrl.length() - 1);
        }
        return webApplicationUrl;
    }

    private boolean validateAuthentication() {
        return authChecker.isOAuth() || authChecker.isNtlm();
    }

    private String siteCollectionUrl(String webApplication, String siteCollectionPath) {
        return String.format("%s%s", webApplication, siteCollectionPath);
    }

    private void verifySite(String siteCollectionURL, String site) throws SharepointConnectionException {
        // The response only proves the request succeeded and is closed by try-with-resources
        // without its body being read.
        try (CloseableHttpResponse response = this.validationClient.processSiteValidation(siteCollectionURL, site)) {
            log.info("successful connection to {}", siteCollectionURL);
        } catch (SharePointClientException e) {
            handleExceptionSpecificSite(e, site);
            log.warn(MESSAGE, siteCollectionURL, e);
        } catch (Exception e) {
            // A client exception wrapped one level deep is handled like a direct one; any other
            // error becomes SharepointRuntimeException.
            if (e.getCause() != null && e.getCause() instanceof SharePointClientException) {
                handleExceptionSpecificSite((SharePointClientException) e.getCause(), site);
                log.warn(MESSAGE, siteCollectionURL, e);
            } else {
                throw new SharepointRuntimeException(e);
            }
        }
    }

    private void handleExceptionSpecificSite(SharePointClientException exception, String siteCollectionPath) throws SharepointConnectionException {
        int statusCode = exception.getStatusCode();
        // Only 401 counts as an authorization failure; other statuses return here, and the caller
        // logs them and continues.
        if (statusCode == 401) {
            throw new SharepointConnectionException(String.format("Authorization problem. Can't access to the siteCollection %s", siteCollectionPath), exception);
        }
    }

    private void verifySites(String webApplicationUrl) throws SharepointConnectionException {
        try {
            if (this.authChecker.isOAuth()) {
                verifyRestApi(webApplicationUrl);
            } else {
                verifyWithSoapApi(webApplicationUrl);
            }
        } catch (SharePointClientException e) {
            handleExceptionAllSites(e);
        } catch (Exception e) {
            // handleExceptionAllSites always throws, so the wrapping below runs only when the
            // cause is not a client exception.
            if (e.getCause() != null && e.getCause() instanceof SharePointClientException) {
                handleExceptionAllSites((SharePointClientException) e.getCause());
            }
            throw new SharepointRuntimeException(e.getCause());
        }

    }

    /**
     * Asks for a page with a row limit of 1, enough to show that the listing call is authorized.
     */
    private void verifyRestApi(String webApplicationUrl) throws SharePointClientException {
        this.validationClient.processOAuthAllSitesValidation(webApplicationUrl, SiteCollectionsPageRequest.builder()
                .webApplicationUrl(webApplicationUrl)
                .rowLimit(1)
                .build());
    }

    private void handleExceptionAllSites(SharePointClientException exception) throws SharepointConnectionException {
        int statusCode = exception.getStatusCode();
        // Unlike the single-site path, any status other than 401 also stops validation, as a
        // runtime exception.
        if (statusCode == 401) {
            throw new SharepointConnectionException("Authorization problem. Can't list site collections",
                    exception);
        } else {
            throw new SharepointRuntimeException(exception);

        }
    }

    private void verifyWithSoapApi(String siteCollectionURL) throws Exception {
        // Only whether the virtual server call completes without throwing matters; its result is
        // discarded.
        this.soapClient.virtualServer(siteCollectionURL);
    }

    @Override
    public void close() {
        try {
            // Errors on close are logged and swallowed, so close itself never throws.
            this.sharepointHttpClient.close();
        } catch (Exception e) {
            log.warn("problem while closing client: {}", this.sharepointHttpClient.getClass().getName(), e);
        }
    }
}
