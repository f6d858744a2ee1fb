/*
 * Checks that the configured SharePoint credentials can reach either one site collection or the
 * web application's list of site collections, and turns HTTP 401 responses into a checked
 * SharepointConnectionException. verifyConnection is the entry point. It does nothing unless OAuth
 * or NTLM is active. With a site it runs a single-site check through ValidationClient; without one
 * it runs a listing check, using the REST client for OAuth and the SOAP client otherwise. Both
 * clients are built on the same SharepointHttpClient, so close() releases the connection behind
 * every check and belongs after the last verifyConnection call.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.validator;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointAuthUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ValidationClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointConnectionException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.SiteCollectionsPageRequest;

import java.io.Closeable;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.CloseableHttpResponse;

@Slf4j
public class ConnectionVerifier implements Closeable
{

    /**
     * Log template for non-401 client errors in single-site mode; its two placeholders receive the
     * site collection URL and the exception.
     */
    private static final String MESSAGE = "There a was non-authorization problem with URI: [{}], Error message: [{}], let's continue";

    private final SharepointHttpClient sharepointHttpClient;
    private final SOAPContent soapClient;
    private final SharepointAuthUtil authUtil;
    private final ValidationClient validationClient;
    private final AuthChecker authChecker;

    /**
     * Builds the SOAP and validation clients around the injected HTTP client and auth util, so all
     * requests share one connection and one authentication setup.
     */
    @Inject
    public ConnectionVerifier(final SharepointHttpClient sharepointHttpClient,
                              final SharepointAuthUtil sharepointAuthUtil,
                              final AuthChecker authChecker)

    {
        this.sharepointHttpClient = sharepointHttpClient;
        authUtil = sharepointAuthUtil;
        soapClient = new SOAPContent(sharepointHttpClient, authUtil, authChecker);
        this.authChecker = authChecker;
        validationClient = new ValidationClient(sharepointHttpClient, authUtil);
    }

    /**
     * Uses the supplied SOAP and validation clients as given; only the auth util is built here,
     * from config, authenticator and session store.
     */
    private ConnectionVerifier(final SharepointConfig config,
                               final SOAPContent soapClient,
                               final ValidationClient validationClient,
                               final SharepointHttpClient sharepointHttpClient,
                               final AuthChecker authChecker,
                               final SharepointOnlineAuthenticator spoAuthenticator,
                               final LoginSessionStore loginSessionStore)

    {
        this.sharepointHttpClient = sharepointHttpClient;
        authUtil = new SharepointAuthUtil(config, spoAuthenticator, loginSessionStore, authChecker);
        this.soapClient = soapClient;
        this.authChecker = authChecker;
        this.validationClient = validationClient;
    }

    @VisibleForTesting
    public static ConnectionVerifier create(final SharepointConfig config,
                                            final SOAPContent soapClient,
                                            final ValidationClient validationClient,
                                            final SharepointHttpClient sharepointHttpClient,
                                            final AuthChecker authChecker,
                                            final SharepointOnlineAuthenticator spoAuthenticator,
                                            final LoginSessionStore loginSessionStore)
    {
        return new ConnectionVerifier(config, soapClient, validationClient, sharepointHttpClient, authChecker, spoAuthenticator, loginSessionStore);
    }

    public void verifyConnection(String webApplicationUrl, String site)
            throws SharepointConnectionException
    {
        // When neither OAuth nor NTLM is active, returns without contacting the server and without
        // an error, so other authentication modes pass verification.
        if(!validateAuthentication())
        {
            return;
        }

        if (!Strings.isNullOrEmpty(site))
        {
            // The trailing slash is dropped before joining: web application ".../root/" and site
            // "/sites/hr" give ".../root/sites/hr" rather than a double slash.
            webApplicationUrl = webApplicationUrl(webApplicationUrl);
            String siteCollectionUrl = siteCollectionUrl(webApplicationUrl, site);
            verifySite(siteCollectionUrl, site);
        } else
        {
            verifySites(webApplicationUrl);
        }
        log.info("Authentication was successful");


    }

    private String webApplicationUrl(String webApplicationUrl)
    {
        // Only one trailing slash is removed, so ".../root//" becomes ".../root/".
        if (webApplicationUrl.endsWith("/"))
        {
            webApplicationUrl = webApplicationUrl.substring(0, webApplicationUrl.length() - 1);
        }
        return webApplicationUrl;
    }

    private boolean validateAuthentication()
    {
        return ((authChecker.isOAuth()) || (authChecker.isNtlm()));
    }

    private String siteCollectionUrl(String webApplication, String siteCollectionPath)
    {
        // Joins the parts with no separator, so the site path must start with "/" to form a valid
        // path.
        return String.format("%s%s", webApplication, siteCollectionPath);
    }

    private void verifySite(String siteCollectionURL, String site)
            throws SharepointConnectionException
    {

        // try-with-resources closes the response without reading it; a response coming back
        // without an exception counts as success.
        try (final CloseableHttpResponse response = validationClient.processSiteValidation(siteCollectionURL, site))
        {
            log.info("successful connection to {}", siteCollectionURL);
        } catch (SharePointClientException e)
        {
            handleExceptionSpecificSite(e, site);
            log.warn(MESSAGE, siteCollectionURL, e);
        } catch (Exception e)
        {
            // Failures that do not wrap a SharePointClientException are rethrown as a runtime
            // exception built from the cause, or from the exception itself when it has no cause.
            if ((e.getCause() == null) || (!(e.getCause() instanceof SharePointClientException)))
            {
                throw new SharepointRuntimeException(e.getCause() != null ? e.getCause() : e);
            }
            // Reached only when the cause is a SharePointClientException, which makes the cast
            // safe.
            handleExceptionSpecificSite((SharePointClientException) e.getCause(), site);
            log.warn(MESSAGE, siteCollectionURL, e);
        }
    }


    private void handleExceptionSpecificSite(final SharePointClientException exception, final String siteCollectionPath)
            throws SharepointConnectionException
    {
        // Only 401 is treated as a credential failure; any other status code returns normally.
        if ((exception.getStatusCode() == 401))
        {
            throw new SharepointConnectionException(String.format("Authorization problem. Can't access to the siteCollection %s", siteCollectionPath), exception);
        }
    }

    private void verifySites(final String webApplicationUrl)
            throws SharepointConnectionException
    {
        try
        {
            // validateAuthentication has already confirmed OAuth or NTLM, so the else branch is
            // the NTLM path over SOAP.
            if (authChecker.isOAuth())
            {
                verifyRestApi(webApplicationUrl);
            } else
            {
                verifyWithSoapApi(webApplicationUrl);
            }

        } catch (SharePointClientException e)
        {
            // Unlike the single-site check, every client error fails here: 401 becomes a
            // SharepointConnectionException and any other status a SharepointRuntimeException.
            handleExceptionAllSites(e);
        } catch (Exception e)
        {
            // handleExceptionAllSites always throws, so the rethrow below runs only when the cause
            // is not a client exception.
            if (e.getCause() != null && e.getCause() instanceof SharePointClientException)
            {
                handleExceptionAllSites((SharePointClientException) e.getCause());
            }
            throw new SharepointRuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }


    private void verifyRestApi(final String webApplicationUrl)
            throws SharePointClientException
    {
        // A row limit of 1 asks for a one-row page, which is enough to prove that site collections
        // can be listed.
        validationClient.processOAuthAllSitesValidation(webApplicationUrl, SiteCollectionsPageRequest.builder().webApplicationUrl(webApplicationUrl).rowLimit(1).build());
    }


    private void handleExceptionAllSites(final SharePointClientException exception)
            throws SharepointConnectionException
    {
        if (exception.getStatusCode() == 401)
        {
            throw new SharepointConnectionException("Authorization problem. Can't list site collections", exception);
        }
        throw new SharepointRuntimeException(exception);
    }

    private void verifyWithSoapApi(String siteCollectionURL)
            throws Exception
    {
        soapClient.virtualServer(siteCollectionURL);
    }


    @Override
    public void close()
    {
        try
        {
            // Closes the HTTP client shared by both clients; after this, neither client can send
            // further requests.
            sharepointHttpClient.close();
        } catch (Exception e)
        {
            log.warn("problem while closing client: {}", sharepointHttpClient.getClass().getName(), e);
        }
    }
}
