/*
 * Adds SharePoint Online authentication to the CSOM client. With an account login it uses session
 * cookies; with app-only auth it uses an Azure AD bearer token, and the choice is fixed at
 * construction by whether a client id is configured. The overridden header and cookie hooks cache
 * credentials in the login session store per key and web application, and refresh them only when
 * they expire. Site collection discovery posts CSOM process queries to the tenant admin site:
 * first to read the schema and library versions, then page by page to add each site url to a set
 * until no next start index comes back. With app-only auth, file urls are rewritten to REST
 * endpoints and attachment metadata is not fetched.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointAttachment;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.BearerToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.BearerTokenError;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointAdminProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extended {@link SharepointCSOMClient} responsible for fetching metadata information and data from Sharepoint Online.
 */
public class SharepointOnlineClient extends SharepointCSOMClient implements SharepointClient {

  private static final Logger logger = LoggerFactory.getLogger(SharepointOnlineClient.class);

  /** List of necessary headers to fetch site and site's metadata from sharepoint online. */
  private final Map<String, Object> sharepointOnlineHeaders;

  private final SharepointConfig.Properties properties;
  private final SharepointOnlineAuthenticator authenticator;
  /**
   * When true, requests carry a bearer-token Authorization header instead of cookies, and file
   * urls are rewritten to REST endpoints.
   */
  private final boolean isAppOnlyAuth;
  private final Gson gson;
  private final SharepointAdminProvider sharepointAdminProvider;

  @Inject
  public SharepointOnlineClient(SharepointHttpClient httpClient,
                                SharepointConfig config,
                                LoginSessionStore loginSessionStore,
                                SharepointOnlineAuthenticator authenticator,
                                Provider<Gson> gsonProvider,
                                SharepointVersion sharepointVersion,
                                SharepointAdminProvider sharepointAdminProvider
  )
  {
    super(httpClient, config, sharepointVersion, loginSessionStore, null);
    this.properties = config.properties();
    this.authenticator = authenticator;
    this.gson = gsonProvider.get();
    this.sharepointAdminProvider = sharepointAdminProvider;
    // Any non-blank client id makes the client app-only, whether or not a keystore is also set;
    // the value never changes for the life of the instance.
    this.isAppOnlyAuth = StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId());
    // These static headers are copied into every map that buildSharepointOnlineHeaders returns;
    // the anonymous subclass is an ordinary mutable HashMap.
    sharepointOnlineHeaders = new HashMap<String, Object>() {{
      put("X-ClientService-ClientTag", "TAPS (16.0.7813.0)");
      put("X-FORMS_BASED_AUTH_ACCEPTED", "f");
    }};
  }

  @Override
  protected Map<String, Object> getAdditionalHeaders(String sharepointUrl) {
    // With app-only auth, each call may fetch or refresh a bearer token before the map is
    // returned.
    return buildSharepointOnlineHeaders(sharepointUrl);
  }


  /**
   * Get the sharepoint cookies obtained by the {@link SharepointOnlineAuthenticator} . Use thread
   * safe storage to store cookies for a single thread context. It will quickly get
   * the cookie for a particular user if the cookies have not been expired.
   *
   * @return sharepoint cookies
   */
  @Override
  protected List<Cookie> getCookies(String siteUrl) {
    // Empty for app-only auth and whenever the cookie login throws; otherwise a list holding a
    // single cookie.
    return buildSharepointOnlineCookies(siteUrl);
  }

  private boolean isOAuth() {
    // True only for a client id without a PKCS12 keystore. A client id also sets isAppOnlyAuth, so
    // every OAuth case is app-only, but app-only with a keystore is not OAuth.
    return StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId()) &&
            StringUtils.isBlank(properties.sharepointOnlineAuthProperties().appAuthPkcs12KeystoreBase64String());
  }

  @Override
  public Set<String> getSiteCollections(WebApplicationConfig webAppConfig) {

    final String webApplicationUrl = webAppConfig.webApplicationUrl();
    final String account = properties.sharepointOnlineAuthProperties().account();
    // Starts from the configured site collections; the paged admin queries add to this same set,
    // so configured and discovered urls merge and duplicates collapse.
    final Set<String> sitesCollections = getSiteCollectionsInConfig(webAppConfig);
    if (webAppConfig.fetchSiteCollections()) {
      // Checked before the account test, so OAuth returns only the configured sites even when
      // fetching is enabled.
      if (isOAuth()) {

        return sitesCollections; // just return what's in the config
      } else if (!isAppOnlyAuth && !StringUtils.containsIgnoreCase(account, ".onmicrosoft.com")) {
        // Reached only for cookie login with an account whose name lacks .onmicrosoft.com;
        // app-only auth with a keystore skips this test and goes on to query the admin site.
        logger.warn("SharePoint account {} is not a sharepoint admin therefore will not be able to list site collections. Therefore you must input each site collection you want to crawl manually.",
                properties.sharepointOnlineAuthProperties().account());
        return sitesCollections;
      }
      final String sharepointAdminUrl = sharepointAdminProvider.get(webApplicationUrl);
      Optional<String> digestValue = getUpdatedFormDigestInformation(sharepointAdminUrl);
      // The admin queries below need the form digest, so without one only the configured sites are
      // returned.
      if (!digestValue.isPresent()) {
        return sitesCollections;
      }

      // For the tenant, get SchemaVersion and LibraryVersion
      List<String> schemaLibraryVersion = processQueryGetSchemaVersion(sharepointAdminUrl, digestValue.get());
      // An empty list means the version query threw; otherwise the two versions are reused for
      // every page below.
      if (schemaLibraryVersion.isEmpty()) {
        return sitesCollections;
      }

      // for the tenant, get the list of site collections, a batch at a time until the last names
      // no next start index
      String startIndex = null;
      // Each pass sends the previous page's start index (null on the first pass) and receives the
      // next one. A null or blank result, including the null returned on failure, ends the loop
      // and keeps the urls already added.
      do {
        startIndex = processQueryGetSitesFromSharepoint(sharepointAdminUrl, digestValue.get(), schemaLibraryVersion.get(0),
                schemaLibraryVersion.get(1), startIndex, sitesCollections);
      } while (StringUtils.isNotBlank(startIndex));
    }
    return sitesCollections;
  }

  /**
   * Posts a fixed CSOM request that only constructs one object, then reads SchemaVersion and
   * LibraryVersion from the first object of the JSON array reply. Returns them as a two-element
   * list in that order, or an empty list if anything throws.
   */
  protected List<String> processQueryGetSchemaVersion(String sharePointAdminUrl, String digestValue) {
    final String url = SharepointCSOMUtil.processQueryRestUrl(sharePointAdminUrl);
    StringBuilder payload = new StringBuilder();
    // The version attributes are fixed here because the tenant's own versions are not known yet;
    // processQueryGetSitesFromSharepoint uses the values this method returns.
    payload.append("<Request ")
            .append("AddExpandoFieldTypeSuffix=\"true\" ")
            .append("SchemaVersion=\"15.0.0.0\" ")
            .append("LibraryVersion=\"16.0.0.0\" ")
            .append("ApplicationName=\"SharePoint Online PowerShell (16.0.7813.0)\" ")
            .append("xmlns=\"http://schemas.microsoft.com/sharepoint/clientquery/2009\">")
            .append("<Actions>")
            .append("<ObjectPath Id=\"2\" ObjectPathId=\"1\" />")
            .append("</Actions>")
            .append("<ObjectPaths>")
            .append("<Constructor Id=\"1\" TypeId=\"{268004ae-ef6b-4e9b-8425-127220d84719}\" />")
            .append("</ObjectPaths>")
            .append("</Request>");

    try {
      Entity entity = Entity.entity(payload.toString(), MediaType.TEXT_XML_TYPE);
      Response response = null;
      try {
        response = httpClient.request(url)
              .withHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON)
              .withHeader(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_XML)
              .withHeader("X-ClientService-ClientTag", "TAPS (16.0.7813.0)")
              .withHeader("X-FORMS_BASED_AUTH_ACCEPTED", "f")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(getAdditionalHeaders(sharePointAdminUrl))
              .withCookies(getCookies(sharePointAdminUrl))
              .post(entity);
        // The entity is cast to InputStream, so the client must return the unread body stream; the
        // readers close before the response is closed in the finally block.
        try (InputStream is = (InputStream) response.getEntity();
             Reader reader = new InputStreamReader(is, "UTF-8");
             JsonReader jsonReader = gson.newJsonReader(reader))
        {
          jsonReader.beginArray();
          jsonReader.beginObject();
          String schemaVersion = null;
          String libraryVersion = null;
          // Reading stops once both names have non-blank values, leaving the rest of the object
          // unread. If the object ends first, the missing entry is null in the returned list.
          while (jsonReader.hasNext() && (StringUtils.isBlank(schemaVersion) || StringUtils.isBlank(libraryVersion))) {
            final String nextName = jsonReader.nextName();
            if ("SchemaVersion".equals(nextName)) {
              schemaVersion = jsonReader.nextString();
            } else if ("LibraryVersion".equals(nextName)) {
              libraryVersion = jsonReader.nextString();
            }
          }
          jsonReader.close();
          return Arrays.asList(schemaVersion, libraryVersion);
        }
      } finally {
        // The response is closed whether parsing returned or threw; a failed post leaves response
        // null.
        if (response != null) {
          response.close();
        }
      }
    } catch (Exception ex) {
      logger.error("Error while processing processQueryGetSchemaVersion with sharePointAdminUrl [{}]", sharePointAdminUrl, ex);
    }

    return Collections.emptyList();
  }

  /**
   * Returns the cookie string for the configured account and web application, and logs in again
   * only when no cookies are cached or the cached expiry has passed.
   */
  String getSharepointOnlineCookies(String webApplicationUrl) throws Exception {
    LoginSessionStore.LoginSession loginSession = loginSessionStore.get(properties.sharepointOnlineAuthProperties().account(), webApplicationUrl);
    // A value of -1 forces a login on first use. Example: with expiry at 10000 ms and now at 9000
    // the result is 1000, so the cookies are reused; with now at 10500 it is -500, which triggers
    // a new login.
    long timeUntilCookieExpires = loginSession.getCookies() == null ? -1 : loginSession.getExpiresSystemMillis() - System.currentTimeMillis();
    if (timeUntilCookieExpires < 0) {
      logger.info("Obtaining SPO login cookies because {}", loginSession.getCookies() == null ?
              "this is the first time it has been called from this thread" :
              "timeUntilCookiesExpires = " + timeUntilCookieExpires);
      // Expiry is counted from before the login call, so the login's own duration is not added.
      // Example: now at 5000 with a session length of 3600000 gives an expiry of 3605000.
      long now = System.currentTimeMillis();
      String cookies = authenticator.getAuthCookies(properties.sharepointOnlineAuthProperties().account(),
              properties.sharepointOnlineAuthProperties().password(),
              webApplicationUrl,
              properties.sharepointOnlineAuthProperties().appAuthTenant(),
              properties.connections().readTimeoutMs());
      if (cookies != null && !cookies.isEmpty()) {
        logger.debug("Got cookies from adfsOffice365Auth login.");
        loginSession.setExpiresSystemMillis(now + properties.sharepointOnlineAuthProperties().sessionExpirationMs());
      } else {
        logger.error("Was not able from cookies from adfsOffice365Auth login.");
      }
      // The value is stored even when null or empty. Expiry then stays unchanged, so a failed
      // login is retried on the next call.
      loginSession.setCookies(cookies);
    } else {
      logger.debug("Re-using SPO login cookies. Time until expiration: {} ms", timeUntilCookieExpires);
    }
    return loginSession.getCookies();
  }


  /**
   * Returns the Azure AD token cached for the client id and web application, and fetches a new one
   * when none is cached or isTokenValid returns false. Any failure while fetching is rethrown as
   * BearerTokenError.
   */
  String getSharepointOnlineBearerToken(String webApplicationUrl) {
    LoginSessionStore.LoginSession loginSession = loginSessionStore.get(properties.sharepointOnlineAuthProperties().appAuthClientId(), webApplicationUrl);
    if (loginSession.getBearerToken() == null || !loginSession.getBearerToken().isTokenValid()) {
      logger.info("Obtaining Azure AD bearer token because {}", loginSession.getBearerToken() == null ?
              "this is the first time it has been called from this thread" :
              "tokenExpires = " + loginSession.getBearerToken().getExpiresOnUtc().format(DateTimeFormatter.ISO_DATE_TIME));
      BearerToken bearerToken;
      String proxyHost = null;
      Integer proxyPort = null;
      try {
        // Proxy host and port are passed only when a proxy url is set; a url without a port gives
        // -1 from URI.getPort.
        if (properties.proxyProperties() != null && StringUtils.isNotBlank(properties.proxyProperties().url())) {
          final URI proxy = new URI(properties.proxyProperties().url());
          proxyHost = proxy.getHost();
          proxyPort = proxy.getPort();
        }

        final SharepointOnlineAuthConfig.Properties spoConfig = properties.sharepointOnlineAuthProperties();

        // make sure the refresh token has a backing file
        File refreshTokenFile = new File(System.getProperty("java.io.tmpdir"), "_lw_spo"+spoConfig.appAuthClientId()+".dat");
        // The refresh token file sits in the temp directory under a name built from the client id.
        // It is written from config only when absent, so an existing file is never overwritten by
        // the configured refresh token.
        if (!refreshTokenFile.exists()) {
          FileUtils.writeStringToFile(refreshTokenFile, spoConfig.appAuthRefreshToken(), "UTF-8");
        }

        bearerToken = authenticator.getBearerToken(webApplicationUrl,
                spoConfig.appAuthClientId(),
                spoConfig.appAuthTenant(),
                spoConfig.appAuthAzureLoginEndpoint(),
                spoConfig.appAuthPkcs12KeystoreBase64String(),
                spoConfig.appAuthPkcs12KeystorePassword(),
                spoConfig.appAuthClientSecret(),
                spoConfig.appAuthRefreshToken(), refreshTokenFile,
                proxyHost,
                proxyPort);
      } catch (Throwable throwable) {
        throw new BearerTokenError(throwable);
      }
      // A null or empty token is only logged. It is still cached, and whether it is fetched again
      // depends on isTokenValid.
      if (bearerToken.getToken() != null && !bearerToken.getToken().isEmpty()) {
        logger.debug("Got a bearer token from azure AD login.");
      } else {
        logger.error("Was not able get bearer token from azure AD login.");
      }
      loginSession.setBearerToken(bearerToken);
    } else {
      logger.debug("Re-using SPO bearer token. Expiration: {}", loginSession.getBearerToken().getExpiresOnUtc().format(DateTimeFormatter.ISO_DATE_TIME));
    }
    return loginSession.getBearerToken().getToken();
  }

  /**
   * Builds at most one JAX-RS cookie by parsing the whole cookie string with the runtime's Cookie
   * header delegate. Returns an empty list for app-only auth, a null cookie string, or any
   * exception, which is logged.
   */
  private List<Cookie> buildSharepointOnlineCookies(String sharePointAdminUrl) {
    if (!isAppOnlyAuth) {
      try {
        // The session is keyed on the web application url derived from the given url, so requests
        // whose urls map to the same web application share one login.
        String sharepointOnlineCookies = getSharepointOnlineCookies(SharepointUtil.getWebApplicationUrl(sharePointAdminUrl));
        if (sharepointOnlineCookies != null) {
          Cookie cookie = RuntimeDelegate.getInstance().createHeaderDelegate(Cookie.class)
                  .fromString(sharepointOnlineCookies);
          return Lists.newArrayList(cookie);
        }
      } catch (Exception ex) {
        logger.error("Error while processing buildSharepointOnlineCookies with URL [{}]", sharePointAdminUrl, ex);
      }
    }
    return Collections.emptyList();
  }

  /**
   * Execute a CSOM process query against the sharepoint admin site and add the url of every
   * site collection in the tenant to {@code siteCollectionUrls}.
   *
   * @param sharePointAdminUrl url of the sharepoint admin site
   * @param startIndex where the batch starts, null for the first one
   * @return where the next batch starts, null after the last one or on failure
   */
  protected String processQueryGetSitesFromSharepoint(String sharePointAdminUrl, String digestValue,
                                                    String schemaVersion, String libraryVersion, String startIndex, Set<String> siteCollectionUrls) {
    // Stays null unless the reply carries a string NextStartIndexFromSharePoint; a null result
    // ends the paging loop in getSiteCollections.
    String nextStartIndex = null;
    final String url = SharepointCSOMUtil.processQueryRestUrl(sharePointAdminUrl);
    StringBuilder payload = new StringBuilder();
    // On the first page the start index goes in as a Null parameter, and afterwards as a String;
    // the Boolean parameter is always false.
    payload.append("<Request ")
            .append("AddExpandoFieldTypeSuffix=\"true\" ")
            .append("SchemaVersion=\"" + schemaVersion + "\" ")
            .append("LibraryVersion=\"" + libraryVersion + "\" ")
            .append("ApplicationName=\"SharePoint Online PowerShell (16.0.7813.0)\" ")
            .append("xmlns=\"http://schemas.microsoft.com/sharepoint/clientquery/2009\">")
            .append("<Actions>")
            .append("<ObjectPath Id=\"4\" ObjectPathId=\"3\" />")
            .append("<ObjectPath Id=\"6\" ObjectPathId=\"5\" />")
            .append("<Query Id=\"7\" ObjectPathId=\"5\">")
            .append("<Query SelectAllProperties=\"true\">")
            .append("<Properties>")
            .append("<Property Name=\"NextStartIndexFromSharePoint\" ScalarProperty=\"true\" />")
            .append("</Properties>")
            .append("</Query>")
            .append("<ChildItemQuery SelectAllProperties=\"true\">")
            .append("<Properties />")
            .append("</ChildItemQuery>")
            .append("</Query>")
            .append("</Actions>")
            .append("<ObjectPaths>")
            .append("<Constructor Id=\"3\" TypeId=\"{268004ae-ef6b-4e9b-8425-127220d84719}\" />")
            .append("<Method Id=\"5\" ParentId=\"3\" Name=\"GetSitePropertiesFromSharePoint\">")
            .append("<Parameters>")
            .append(startIndex == null ? "<Parameter Type=\"Null\" />" : "<Parameter Type=\"String\">" + startIndex + "</Parameter>")
            .append("<Parameter Type=\"Boolean\">false</Parameter>")
            .append("</Parameters>")
            .append("</Method>")
            .append("</ObjectPaths>")
            .append("</Request>");

    try {
      Entity entity = Entity.entity(payload.toString(), MediaType.TEXT_XML_TYPE);
      Response response = null;
      try {
        // Headers and cookies come from the private builders directly, not through
        // getAdditionalHeaders and getCookies, so overrides of those hooks do not apply to this
        // request.
        response = httpClient.request(url)
              .withHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON)
              .withHeader("X-ClientService-ClientTag", "TAPS (16.0.7813.0)")
              .withHeader("X-FORMS_BASED_AUTH_ACCEPTED", "f")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(buildSharepointOnlineHeaders(sharePointAdminUrl))
              .withCookies(buildSharepointOnlineCookies(sharePointAdminUrl))
              .post(entity);
        try (InputStream is = (InputStream) response.getEntity();
             Reader reader = new InputStreamReader(is, "UTF-8");
             JsonReader jsonReader = gson.newJsonReader(reader))
        {
          // The reply is expected to be a JSON array whose seventh element is the query result
          // object; the six elements before it are skipped whole.
          jsonReader.beginArray();
          jsonReader.skipValue();
          jsonReader.skipValue();
          jsonReader.skipValue();
          jsonReader.skipValue();
          jsonReader.skipValue();
          jsonReader.skipValue();
          jsonReader.beginObject();
          while (jsonReader.hasNext()) {
            // After a name other than "_Child_Items_" or a next start index is read, its value is
            // still pending. This branch skips it on the next pass.
            if (!jsonReader.peek().equals(JsonToken.NAME)) {
              jsonReader.skipValue();
              continue;
            }
            // Only the "Url" property of each child item is collected, and the next start index.
            // Every other property value is skipped.
            String name = jsonReader.nextName();
            // A JSON null start index fails the STRING check, so nextStartIndex stays null and
            // paging ends after this page.
            if ("NextStartIndexFromSharePoint".equals(name) && jsonReader.peek().equals(JsonToken.STRING)) {
              nextStartIndex = jsonReader.nextString();
            }
            // Each child item is an object, and only its Url is kept, added to the caller's set.
            if ("_Child_Items_".equals(name)) {
              jsonReader.beginArray();
              while (jsonReader.hasNext()) {
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                  if (!jsonReader.peek().equals(JsonToken.NAME)) {
                    jsonReader.skipValue();
                  } else {
                    // The peek repeats the outer check, and nextName is consumed either way, so
                    // the else branch skips the value of any name other than Url.
                    if (jsonReader.peek().equals(JsonToken.NAME) && "Url".equals(jsonReader.nextName())) {
                      siteCollectionUrls.add(jsonReader.nextString());
                    } else {
                      jsonReader.skipValue();
                    }
                  }
                }
                jsonReader.endObject();
              }
              jsonReader.endArray();
            }
          }
          // The result object must be the array's last element, or endArray throws. The catch then
          // returns null, although urls from this page were already added to the set.
          jsonReader.endObject();
          jsonReader.endArray();
          jsonReader.close();
        }
      } finally {
        if (response != null) {
          response.close();
        }
      }
    } catch (Exception ex) {
      logger.error("Error while processing processQueryGetSitesFromSharepoint with sharePointAdminUrl [{}]", sharePointAdminUrl, ex);
      // Returning null on failure stops the caller's loop instead of retrying the same page.
      return null;
    }
    return nextStartIndex;
  }

  /**
   * Builds a fresh map on each call: first the user agent, then the static headers, then an
   * Authorization Bearer header for app-only auth.
   */
  private Map<String, Object> buildSharepointOnlineHeaders(String sharepointUrl) {
    String webAppUrl = SharepointUtil.getWebApplicationUrl(sharepointUrl);
    Map<String, Object> headers = Maps.newHashMap();
    headers.put(HttpHeaders.USER_AGENT, properties.sharepointOnlineAuthProperties().userAgent());
    headers.putAll(sharepointOnlineHeaders);
    if (isAppOnlyAuth) {
      try {
        String bearerToken = getSharepointOnlineBearerToken(webAppUrl);
        headers.put(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken);
      } catch (Throwable throwable) {
        // A token failure is only logged, and the headers are returned without Authorization
        // instead of failing the request.
        logger.error("Error while processing buildSharepointOnlineHeaders with url [{}]", webAppUrl, throwable);
      }
    }
    return headers;
  }

  /**
   * Rewrites a full file url into a REST $value download under its web application. Example: for
   * web application url W and file url W/sites/a/Docs/x.docx, the path /sites/a/Docs/x.docx is
   * placed inside getfilebyserverrelativeurl.
   */
  private String getFileUrlForAppAuth(String fileUrl) {
    String webAppUrl = SharepointUtil.getWebApplicationUrl(fileUrl);
    return String.format("%s/_api/Web/getfilebyserverrelativeurl('%s')/$value", webAppUrl, fileUrl.replace(webAppUrl, ""));
  }

  /**
   * Rewrites a list item attachment url into the REST AttachmentFiles $value endpoint, taking the
   * list title, item id and file name from fixed positions counted from the end of the path.
   */
  private String getAttachmentUrlForAppAuth(String attachmentUrl) {
    String webAppUrl = SharepointUtil.getWebApplicationUrl(attachmentUrl);
    String[] splitOnSlash = StringUtils.split(attachmentUrl, '/');
    if (splitOnSlash.length < 5) {
      throw new RuntimeException("Invalid sharepoint attachment url " + attachmentUrl);
    }
    String fileName = splitOnSlash[splitOnSlash.length - 1];
    // Everything from the last question mark on is cut, so a.pdf?x=1 becomes a.pdf.
    if (fileName.contains("?")) {
      fileName = fileName.substring(0, fileName.lastIndexOf('?'));
    }
    String itemId = splitOnSlash[splitOnSlash.length - 2];
    String listTitle = splitOnSlash[splitOnSlash.length - 4];
    return String.format("%s/_api/web/lists/getbytitle('%s')/items(%s)/AttachmentFiles('%s')/$value", webAppUrl, listTitle, itemId, fileName);
  }

  @Override
  public Optional<InputStream> getFile(String fileUrl) {
    // App-only auth reads file content through the REST endpoint; cookie auth passes the url to
    // the parent unchanged.
    if (isAppOnlyAuth) {
      return super.getFile(getFileUrlForAppAuth(fileUrl));
    } else {
      return super.getFile(fileUrl);
    }
  }

  @Override
  public Optional<SharepointAttachment> getAttachmentMetadata(String attachmentUrl) {
    // Returns metadata with the attachment url as id and a length of 0 without contacting
    // SharePoint, so the length here is not the real size.
    if (isAppOnlyAuth) {
      // with app-only auth, bail out of the standard implementation in the parent class
      return Optional.of(new SharepointAttachment.Builder() {{
        id = attachmentUrl;
        length = 0L;
      }}.create());
    }
    return super.getAttachmentMetadata(attachmentUrl);
  }
}
