/*
 * Checks that a SharePoint connection can authenticate. verifyConnection does nothing unless the
 * auth helper reports OAuth or NTLM. It then probes one site collection, built from the web
 * application URL plus the site path, or, with no site, the whole web application: a one-row REST
 * listing for OAuth, a SOAP virtual-server call otherwise. A 401, thrown directly or carried as
 * the cause, becomes SharepointConnectionException; other errors are tolerated for a single site
 * but rethrown as SharepointRuntimeException for the web application. The helper and both request
 * clients use the SharepointClient's HTTP client, and close() closes that SharepointClient.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.validator;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointAuthUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ValidationClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointConnectionException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.SiteCollectionsPageRequest;

import java.io.Closeable;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;

@Slf4j
public class ConnectionVerifier implements Closeable {

   /**
    * Warning template for single-site failures that are not a 401; after logging it the check
    * still counts as passed.
    */
   private static final String MESSAGE =
      "There a was non-authorization problem with URI: [{}], Error message: [{}]," +
         " let's continue";

   private final SharepointClient client;

   private final SOAPContent soapClient;
   private final SharepointAuthUtil authUtil;
   private final ValidationClient validationClient;
   SharepointConfig config;

   /**
    * The SOAP and validation clients are given the same HTTP client and auth helper, so every
    * probe goes through the SharepointClient's transport and login store.
    */
   public ConnectionVerifier(SharepointConfig config, SharepointClient client) {
      this.client = client;
      authUtil = new SharepointAuthUtil(
         config,
         client.getAuthenticator(),
         client.getLoginStore()
      );
      soapClient = new SOAPContent(client.getHttpClient(), authUtil);
      validationClient = new ValidationClient(client.getHttpClient(), authUtil, client.getSharepointVersion());
   }

   private ConnectionVerifier(SharepointConfig config,
                              SharepointClient client,
                              SOAPContent soapClient,
                              ValidationClient validationClient) {
      this.client = client;
      authUtil = new SharepointAuthUtil(
         config,
         client.getAuthenticator(),
         client.getLoginStore()
      );
      this.soapClient = soapClient;
      this.validationClient = validationClient;
   }


   @VisibleForTesting
   public static ConnectionVerifier create(SharepointConfig config, SharepointClient client,
                                           SOAPContent soapClient,
                                           ValidationClient validationClient) {
      return new ConnectionVerifier(config, client, soapClient, validationClient);
   }

   /**
    * Returns normally when the check passes or is skipped; throws SharepointConnectionException
    * only on an authorization failure.
    */
   public void verifyConnection(String webApplicationUrl, String site) throws SharepointConnectionException {
      // Any other authentication scheme gets no network check, and the method returns without
      // logging success.
      if (!validateAuthentication()) {
         return;
      }

      if (!Strings.isNullOrEmpty(site)) {
         // Drops one trailing slash before joining: base "x/" becomes "x", and site "/sites/a"
         // then yields "x/sites/a"; base "x//" only becomes "x/". The site path is appended as
         // given, so one without a leading slash is glued straight onto the base.
         webApplicationUrl = webApplicationUrl(webApplicationUrl);
         final String siteCollectionUrl = siteCollectionUrl(webApplicationUrl, site);
         verifySite(siteCollectionUrl, site);
      } else {
         // A null or empty site means no collection is named, so the web application as a whole is
         // probed.
         verifySites(webApplicationUrl);
      }
      log.info("Authentication was successful");
   }


   private String webApplicationUrl(String webApplicationUrl) {
      if (webApplicationUrl.endsWith("/")) {
         webApplicationUrl = webApplicationUrl.substring(0, webApplicationUrl.length() - 1);
      }
      return webApplicationUrl;
   }

   private boolean validateAuthentication() {
      return authUtil.isOAuth() || authUtil.isNtlm();
   }

   private String siteCollectionUrl(String webApplication, String siteCollectionPath) {
      return String.format("%s%s", webApplication, siteCollectionPath);
   }

   /**
    * The response is only opened and closed; reaching the try body is the success signal. A 401
    * raises a connection error, while any other SharepointException status is logged and the check
    * passes.
    */
   private void verifySite(String siteCollectionURL, String site) throws SharepointConnectionException {

      try (CloseableHttpResponse response = validationClient.processSiteValidation(siteCollectionURL, site)) {
         log.info("successful connection to {}", siteCollectionURL);
      } catch (SharepointException e) {
         handleExceptionSpecificSite(e, site);
         log.warn(MESSAGE, siteCollectionURL, e);
      } catch (Exception e) {
         // a SharepointException may arrive wrapped as the cause
         if (e.getCause() != null && e.getCause() instanceof SharepointException) {
            handleExceptionSpecificSite((SharepointException) e.getCause(), site);
            log.warn(MESSAGE, siteCollectionURL, e);
         } else {
            // The outer exception is kept, along with any cause it carries.
            throw new SharepointRuntimeException(e);
         }
      }
   }

   private void handleExceptionSpecificSite(SharepointException exception, String siteCollectionPath)
      throws SharepointConnectionException {
      if (exception.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
         throw new SharepointConnectionException(
            String.format("Authorization problem. Can't access to the siteCollection %s",
               siteCollectionPath),
            exception
         );
      }
   }

   /**
    * Unlike verifySite, every failure here ends the check: a 401 gives
    * SharepointConnectionException, any other status or error a SharepointRuntimeException.
    */
   private void verifySites(String webApplicationUrl) throws SharepointConnectionException {
      try {
         if (authUtil.isOAuth()) {
            verifyRestApi(webApplicationUrl);
         } else {
            verifyWithSoapApi(webApplicationUrl);
         }
      } catch (SharepointException e) {
         handleExceptionAllSites(e);
      } catch (Exception e) {
         // a SharepointException may arrive wrapped as the cause
         if (e.getCause() != null && e.getCause() instanceof SharepointException) {
            handleExceptionAllSites((SharepointException) e.getCause());
         }
         // Reached only when the cause is not a SharepointException, because
         // handleExceptionAllSites always throws.
         throw new SharepointRuntimeException(e);
      }
   }

   /**
    * One row of the site collection listing is enough to show the OAuth credentials can list
    * collections.
    */
   private void verifyRestApi(String webApplicationUrl) throws SharepointException {
      validationClient.processOAuthAllSitesValidation(
         webApplicationUrl,
         SiteCollectionsPageRequest.builder()
            .webApplicationUrl(webApplicationUrl)
            .rowLimit(1)
            .build()
      );
   }

   private void handleExceptionAllSites(SharepointException exception)
      throws SharepointConnectionException {
      if (exception.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
         throw new SharepointConnectionException("Authorization problem. Can't list site collections",
            exception);
      } else {
         throw new SharepointRuntimeException(exception);
      }
   }

   /**
    * Despite the parameter name, receives the web application URL from verifySites.
    */
   private void verifyWithSoapApi(String siteCollectionURL) throws Exception {
      soapClient.getVirtualServerXml(siteCollectionURL);
   }

   /**
    * Exceptions from closing are logged with the client's class name and swallowed, so close never
    * throws.
    */
   @Override
   public void close() {
      try {
         client.close();
      } catch (Exception e) {
         log.warn("problem while closing client: {}", client.getClass().getName(), e);
      }
   }
}
