/*
 * Lists the site collections of a SharePoint Online web application and supplies the
 * authentication headers and cookies for every request the CSOM base class sends. Site collections
 * start from the configured set; when fetching is enabled, more are added either from the search
 * REST API or from CSOM ProcessQuery calls against the admin site. The admin path first reads
 * schema and library versions, then requests site properties batch by batch. Authentication is
 * app-only with a bearer token when a client id is configured, and otherwise uses login cookies.
 * Tokens and cookies are cached in LoginSessionStore sessions and refreshed on expiry while each
 * request's headers are built.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExportStats;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointAttachment;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.BearerToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.BearerTokenError;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointAdminProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides the base client's header and cookie hooks, so each request the base class sends
 * carries SharePoint Online credentials fetched or reused at that moment.
 */
public class SharepointOnlineClient extends SharepointCSOMClient implements SharepointClient {

    private static final Logger logger = LoggerFactory.getLogger(SharepointOnlineClient.class);

    /**
     * Page size of each search API request, which is also the RowLimit in the query URL.
     */
    private static final int SITE_COLLECTION_SEARCH_ROW_LIMIT = 500;

    /**
     * Fixed headers that buildSharepointOnlineHeaders copies into each new header map. The map
     * itself is never handed out or changed after construction.
     */
    private final Map<String, Object> sharepointOnlineHeaders;

    private final SharepointConfig.Properties properties;

    private final SharepointOnlineAuthenticator authenticator;

    /**
     * True whenever any client id is configured. It selects bearer-token headers over login
     * cookies, and it turns off cookie building and attachment metadata requests.
     */
    private final boolean isAppOnlyAuth;

    private final Gson gson;

    private final SharepointAdminProvider sharepointAdminProvider;

    /**
     * The Gson instance is taken from the provider once and reused for every response parsed by
     * this client.
     */
    @SuppressWarnings("serial")
    @Inject
    public SharepointOnlineClient(
            final SharepointHttpClient httpClient,
            final SharepointConfig config,
            final LoginSessionStore loginSessionStore,
            final SharepointOnlineAuthenticator authenticator,
            final Provider<Gson> gsonProvider,
            final SharepointVersion sharepointVersion,
            final SharepointAdminProvider sharepointAdminProvider,
            final SharepointExportStats exportStats
    ) {
        super(httpClient, config, sharepointVersion, loginSessionStore, exportStats);

        this.properties = config.properties();
        this.authenticator = authenticator;
        this.gson = gsonProvider.get();
        this.sharepointAdminProvider = sharepointAdminProvider;
        // Fixed at construction, so changing the configured client id later has no effect on an
        // existing client.
        isAppOnlyAuth = StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId());

        // Double-brace initialisation creates an anonymous HashMap subclass, which is why the
        // constructor suppresses the serial warning.
        sharepointOnlineHeaders = new HashMap<String, Object>() {
            {
                put("X-ClientService-ClientTag", "TAPS (16.0.7813.0)");
                put("X-FORMS_BASED_AUTH_ACCEPTED", "f");
            }
        };
    }

    /**
     * Each call may log in or fetch a token, because the headers are built fresh from the cached
     * session every time.
     */
    @Override
    protected Map<String, Object> getAdditionalHeaders(String sharepointUrl) {
        return buildSharepointOnlineHeaders(sharepointUrl);
    }

    /**
     * The cookie list is empty under app-only or JS-configured authentication, and also when login
     * fails.
     */
    @Override
    protected List<BasicClientCookie> getCookies(String siteUrl) {
        return buildSharepointOnlineCookies(siteUrl);
    }

    /**
     * Narrower than isAppOnlyAuth: it needs a client id and also a blank PKCS12 keystore. For
     * example, client id "abc" with no keystore gives true and selects the search API. The same id
     * with a keystore gives false, so the CSOM admin path is used.
     */
    private boolean isOAuth() {
        return StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId()) && StringUtils.isBlank(properties.sharepointOnlineAuthProperties().appAuthPkcs12KeystoreBase64String());
    }

    /**
     * The result is never smaller than the configured set. Each fetch route returns that set
     * unchanged if it cannot start, and otherwise adds to it or replaces it.
     */
    @Override
    public Set<String> getSiteCollections(WebApplicationConfig webAppConfig) {
        final String webApplicationUrl = webAppConfig.webApplicationUrl();
        String account = properties.sharepointOnlineAuthProperties().account();
        Set<String> sitesCollections = getSiteCollectionsInConfig(webAppConfig);

        // only the configured site collections are used unless fetching is enabled
        if (!webAppConfig.fetchSiteCollections()) {
            return sitesCollections;
        }
        if (isOAuth()) {
            return getSiteCollectionsUsingSearchApi(webApplicationUrl);
        } else {
            // check if the username is a sharepoint admin, that's the only way we know if we can obtain
            // sites from sharepoint or not.
            if (!isAppOnlyAuth && !StringUtils.containsIgnoreCase(account, ".onmicrosoft.com")) {
                // Reached only for cookie authentication with an account outside .onmicrosoft.com.
                // App-only auth with a keystore skips this check.
                logger.warn("SharePoint account {} is not a sharepoint admin therefore will not be able to list site " +
                        "collections. Therefore you must input each site collection you want to crawl manually.", properties.sharepointOnlineAuthProperties().account());
                return sitesCollections;
            }
        }

        // The admin URL is where the ProcessQuery calls go. The form digest from it is sent as
        // X-RequestDigest on both POSTs that follow.
        final String sharepointAdminUrl = sharepointAdminProvider.get(webApplicationUrl);
        Optional<String> digestValue = getUpdatedFormDigestInformation(sharepointAdminUrl);

        // Without a digest neither CSOM call can be made, so only the configured sites are
        // returned.
        if (!digestValue.isPresent()) {
            return sitesCollections;
        }
        // Index 0 holds the schema version and index 1 the library version. Both are passed into
        // every batch request below.
        final List<String> schemaLibraryVersion = processQueryGetSchemaVersion(sharepointAdminUrl, digestValue.get());
        if (schemaLibraryVersion.isEmpty()) {
            return sitesCollections;
        }

        // Fetched URLs are added into the same set, so the configured site collections are always
        // kept. Each batch names where the next one starts, until the last names none.
        String startIndex = null;
        // A failed batch returns null and ends the loop. Any URLs already added to the set stay in
        // it.
        do {
            startIndex = processQueryGetSitesFromSharepoint(sharepointAdminUrl, digestValue.get(), schemaLibraryVersion.get(0),
                    schemaLibraryVersion.get(1), startIndex, sitesCollections);
        } while (StringUtils.isNotBlank(startIndex));
        return sitesCollections;
    }

    private String createSearchQueryRequest(String webApplicationUrl, int startRow) {
        return webApplicationUrl+"/_api/search/query?querytext='contentclass:sts_site'&StartRow=" + startRow + "&RowLimit="+SITE_COLLECTION_SEARCH_ROW_LIMIT;
    }

    /**
     * Builds a fresh set, so under this route the configured site collections are not part of the
     * result. Pages are requested until one comes back with no rows.
     */
    private Set<String> getSiteCollectionsUsingSearchApi(String webApplicationUrl) {
        Set<String> sitesCollections = Sets.newHashSet();
        // Paging state. startRow moves forward by every row returned on each page.
        int startRow = 0;
        int lastReturnedCount;
        int page = 1;
        // With 1200 matching rows the requests use StartRow 0, 500, 1000 and 1200. They return
        // 500, 500, 200 and 0 rows, and the empty fourth page ends the loop.
        do {
            try {
                String searchQueryRequest = createSearchQueryRequest(webApplicationUrl, startRow);
                // The flag passed to request is computed the same way for every call in this
                // class: SharePoint Online with no JS auth config JSON.
                String json = httpClient
                        .request(searchQueryRequest,
                                isSharepointOnline && StringUtils.isBlank(config.properties().sharepointOnlineAuthProperties().jsAuthConfigJson()))
                        .withHeader("Accept", "application/json; odata=verbose")
                        .withHeaders(getAdditionalHeaders(webApplicationUrl))
                        .getAsString();

                // The whole page is parsed into memory, unlike the streaming Gson reads used for
                // the CSOM responses.
                DocumentContext jsonPathParser = JsonPath.parse(json);

                // gets the list of all rows, each row is a list of key/value cells
                List<List> resultList = jsonPathParser.read("$..Cells.results");

                int numReturned = 0;

                // Paging uses the raw row count, including rows that are not sites. numReturned
                // counts only site rows and is used only in the log line below.
                lastReturnedCount = resultList.size();

                for (List<Map> result : resultList) {
                    // Add sites to list if document contains the key contentclass with a value STS_Site
                    if (result.stream()
                            .anyMatch(mp -> "contentclass".equals(mp.get("Key"))
                                    && "STS_Site".equals((mp.get("Value"))))) {
                        // Only the first SPWebUrl cell of a site row is used.
                        final String spWebUrl = (String) result.stream()
                                .filter(mp -> "SPWebUrl".equals(mp.get("Key")))
                                .findFirst().get().get("Value");

                        if (StringUtils.isNotBlank(spWebUrl)) {
                            // only add site collection if it is under the same domain name as the web app.
                            if (StringUtils.startsWithIgnoreCase(spWebUrl, webApplicationUrl)) {
                                logger.info("Adding site collection from page {} of the search api: {}", page, spWebUrl);
                                sitesCollections.add(spWebUrl);
                            } else {
                                logger.info("Skipping site collection from page {} of the search api because it is from another domain: {}", page, spWebUrl);
                            }
                        }
                        // Counted even when the URL was blank or skipped for another domain.
                        numReturned+=1;
                    }
                }
                // Moving forward by the returned row count rather than by the row limit keeps the
                // offsets correct when a page is short.
                startRow += lastReturnedCount;
                page += 1;
                logger.info("Querying search api for next page of site collections: {} returned {} rows", searchQueryRequest, numReturned);
            } catch (SharepointException e) {
                // Only SharepointException from the HTTP call is wrapped here. It ends the whole
                // listing as an unchecked exception instead of returning partial results.
                throw new SharepointRuntimeException("Error while processing site collection urls with web app url " + webApplicationUrl, e);
            }
        } while (lastReturnedCount > 0);
        return sitesCollections;
    }

    /**
     * This method is to get the Sharepoint Online schema and library version. This information is further used to construct CSOM
     * query to get all sites from this sharepoint instance.
     *
     * @param sharePointAdminUrl
     *            Sharepoint URL. Here we need the sharepoint admin url, i.e. https://<host>-admin.sharepoint.com
     * @param digestValue
     * @return List of String [0] -> schemaVersion, [1] -> libraryVersion
     */
    protected List<String> processQueryGetSchemaVersion(final String sharePointAdminUrl, final String digestValue) {
        // The ProcessQuery endpoint under the admin URL. The request body below asks only for the
        // object's version information.
        final String url = SharepointCSOMUtil.processQueryRestUrl(sharePointAdminUrl);

        // Query to get schema information from the admin site
        StringBuilder payload = new StringBuilder()
                .append("<Request ").append("AddExpandoFieldTypeSuffix=\"true\" ").append("SchemaVersion=\"15.0.0.0\" ")
                .append("LibraryVersion=\"16.0.0.0\" ").append("ApplicationName=\"SharePoint Online PowerShell (16.0.7813.0)\" ")
                .append("xmlns=\"http://schemas.microsoft.com/sharepoint/clientquery/2009\">")
                .append("<Actions><ObjectPath Id=\"2\" ObjectPathId=\"1\" /></Actions>")
                .append("<ObjectPaths><Constructor Id=\"1\" TypeId=\"{268004ae-ef6b-4e9b-8425-127220d84719}\" /></ObjectPaths>")
                .append("</Request>");

        // Every failure, whether HTTP, I/O or JSON, is logged and turns into the empty list, which
        // the caller treats as "use configured sites only".
        try {
            StringEntity entity = new StringEntity(payload.toString(), ContentType.TEXT_XML);
            // The request carries the digest, a forced-authentication header and content-type
            // headers. It also adds the per-request SharePoint Online headers, which include the
            // credentials.
            try (CloseableHttpResponse response = httpClient.request(url,
                    isSharepointOnline && StringUtils.isBlank(config.properties().sharepointOnlineAuthProperties().jsAuthConfigJson()))
                    .withHeader("Accept", "application/json")
                    .withHeader("Content-Type", "text/xml")
                    .withHeader("X-ClientService-ClientTag", "TAPS (16.0.7813.0)")
                    .withHeader("X-FORMS_BASED_AUTH_ACCEPTED", "f")
                    .withHeader("X-RequestForceAuthentication", "true")
                    .withHeader("X-RequestDigest", digestValue)
                    .withHeaders(getAdditionalHeaders(sharePointAdminUrl))
                    .post(entity)) {

                // The response is expected to be a JSON array whose first element is an object
                // holding SchemaVersion and LibraryVersion.
                try (InputStream stream = response.getEntity().getContent()) {
                    Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                    JsonReader jsonReader = gson.newJsonReader(reader);

                    jsonReader.beginArray();
                    jsonReader.beginObject();

                    String schemaVersion = null;
                    String libraryVersion = null;

                    // Reading stops as soon as both values are non-blank, so the rest of the
                    // stream is left unread when the try block closes it.
                    while (jsonReader.hasNext() && (StringUtils.isBlank(schemaVersion) || StringUtils.isBlank(libraryVersion))) {
                        String nextName = jsonReader.nextName();
                        if ("SchemaVersion".equals(nextName)) {
                            schemaVersion = jsonReader.nextString();
                        } else if ("LibraryVersion".equals(nextName)) {
                            libraryVersion = jsonReader.nextString();
                        }
                    }
                    jsonReader.close();
                    // The order matches the indexes getSiteCollections reads: schema version
                    // first, then library version.
                    return Arrays.asList(schemaVersion, libraryVersion);
                }
            }

        } catch (Exception e) {
            logger.error("Error while processing processQueryGetSchemaVersion with sharePointAdminUrl [{}]", sharePointAdminUrl, e);
        }
        return Collections.emptyList();
    }

    /**
     * The session is keyed by account and URL. A cookie string is reused until its stored expiry
     * passes, and a new login is done after that.
     */
    String getSharepointOnlineCookies(String webApplicationUrl) throws Exception {
        LoginSessionStore.LoginSession loginSession = loginSessionStore.get(properties.sharepointOnlineAuthProperties().account(), webApplicationUrl);

        // -1 forces a login when no cookies were ever stored. Otherwise it is the time left, e.g.
        // an expiry of 10000 at now=9000 gives 1000 and the cookies are reused, while now=10500
        // gives -500 and a new login.
        long timeUntilCookieExpires = loginSession.getCookies() == null ? -1 : (loginSession.getExpiresSystemMillis()-System.currentTimeMillis());
        if (timeUntilCookieExpires < 0) {
            logger.info("Obtaining SPO login cookies because {}",
                    loginSession.getCookies()==null ? "this is the first time it has been called from this thread":"timeUntilCookiesExpires = "+timeUntilCookieExpires);
            String proxyHost = null;
            Integer proxyPort = null;
            // Taken before the login call, so the session lifetime is counted from when the login
            // started.
            long now = System.currentTimeMillis();
            // The proxy host and port come from the proxy URL. URI.getPort returns -1 when that
            // URL has no explicit port.
            if (properties.proxyProperties() != null && StringUtils.isNotBlank(properties.proxyProperties().url())) {
                URI proxy = new URI(properties.proxyProperties().url());
                proxyHost = proxy.getHost();
                proxyPort = proxy.getPort();
            }
            String cookies = authenticator.getAuthCookies(properties.sharepointOnlineAuthProperties().account(),
                    properties.sharepointOnlineAuthProperties().password(),
                    webApplicationUrl,
                    proxyHost,
                    proxyPort,
                    properties.sharepointOnlineAuthProperties().capUserAgent(),
                    properties.sharepointOnlineAuthProperties().jsAuthConfigJson(),
                    properties.sharepointOnlineAuthProperties().jsAuthLoginUrl(),
                    properties.sharepointOnlineAuthProperties().jsAuthSeleniumUrl()
            );

            // The expiry moves forward only when non-empty cookies come back. A null result keeps
            // the -1 path, so the next call logs in again.
            if (cookies == null || cookies.isEmpty()) {
                logger.error("Was not able from cookies from adfsOffice365Auth login.");
            } else {
                logger.debug("Got cookies from adfsOffice365Auth login");
                loginSession.setExpiresSystemMillis(now + properties.sharepointOnlineAuthProperties().sessionExpirationMs());
            }
            // Stored even when null or empty, and that same value is what the method returns.
            loginSession.setCookies(cookies);
        } else {
            logger.debug("Re-using SPO login cookies. Time until expiration: {} ms", timeUntilCookieExpires);
        }
        return loginSession.getCookies();
    }

    /**
     * The session is keyed by client id and URL. A new token is fetched only when none is cached
     * or the cached one reports itself invalid.
     */
    String getSharepointOnlineBearerToken(String webApplicationUrl) {
        LoginSessionStore.LoginSession loginSession = loginSessionStore.get(properties.sharepointOnlineAuthProperties().appAuthClientId(), webApplicationUrl);

        if (loginSession.getBearerToken() == null || !loginSession.getBearerToken().isTokenValid()) {
            logger.info("Obtaining Azure AD bearer token because {}",
                    loginSession.getBearerToken() == null ? "this is the first time it has been called from this thread" : "tokenExpires = " + loginSession.getBearerToken().getExpiresOnUtc().format(DateTimeFormatter.ISO_DATE_TIME));
            String proxyHost = null;
            Integer proxyPort = null;

            BearerToken bearerToken;

            try {
                if (properties.proxyProperties() != null && StringUtils.isNotBlank(properties.proxyProperties().url())) {
                    URI proxy = new URI(properties.proxyProperties().url());
                    proxyHost = proxy.getHost();
                    proxyPort = proxy.getPort();
                }

                SharepointOnlineAuthConfig.Properties spoConfig = properties.sharepointOnlineAuthProperties();
                // One file per client id in the JVM temp directory. It is handed to the
                // authenticator with the configured refresh token.
                File refreshTokenFile = new File(System.getProperty("java.io.tmpdir"), "_lw_spo" + spoConfig.appAuthClientId() + ".dat");
                // createNewFile is true only when the file did not exist yet, so the configured
                // refresh token is written just that first time. Later runs keep whatever the file
                // already holds.
                boolean refreshTokenFileCreated = refreshTokenFile.createNewFile();
                // Each permission is cleared for everyone and then granted to the owner only,
                // leaving the file owner-read and owner-write.
                refreshTokenFile.setReadable(false, false);
                refreshTokenFile.setReadable(true, true);
                refreshTokenFile.setWritable(false, false);
                refreshTokenFile.setWritable(true, true);
                if (refreshTokenFileCreated) {
                    FileUtils.writeStringToFile(refreshTokenFile, spoConfig.appAuthRefreshToken(), "UTF-8");
                }

                bearerToken = authenticator.getBearerToken(webApplicationUrl,
                        spoConfig.appAuthClientId(),
                        spoConfig.appAuthTenant(),
                        spoConfig.appAuthAzureLoginEndpoint(),
                        spoConfig.appAuthPkcs12KeystoreBase64String(),
                        spoConfig.appAuthPkcs12KeystorePassword(),
                        spoConfig.appAuthClientSecret(),
                        spoConfig.appAuthRefreshToken(),
                        refreshTokenFile,
                        proxyHost,
                        proxyPort);
            } catch (Throwable throwable) {
                // Any failure, including proxy URL parsing and file I/O, becomes a
                // BearerTokenError. Nothing is stored in the session in that case.
                throw new BearerTokenError(throwable);
            }

            // An empty token is still stored and returned, so callers get an "Authorization:
            // Bearer " header with no token.
            if (bearerToken.getToken() == null || bearerToken.getToken().isEmpty()) {
                logger.error("Was not able get bearer token from azure AD login.");
            } else {
                logger.debug("Got a bearer token from azure AD login");
            }

            loginSession.setBearerToken(bearerToken);
        } else {
            logger.debug("Re-using SPO bearer token. Expiration: {}", loginSession.getBearerToken().getExpiresOnUtc().format(DateTimeFormatter.ISO_DATE_TIME));
        }
        return loginSession.getBearerToken().getToken();
    }

    /**
     * Used only for cookie authentication without a JS auth config. The parameter is any site URL
     * passed through getCookies, not only an admin URL.
     */
    private List<BasicClientCookie> buildSharepointOnlineCookies(final String sharePointAdminUrl) {
        if (!isAppOnlyAuth && StringUtils.isBlank(config.properties().sharepointOnlineAuthProperties().jsAuthConfigJson())) {
            try {
                String sharepointOnlineCookies = getSharepointOnlineCookies(sharePointAdminUrl);
                if (sharepointOnlineCookies != null) {
                    List<BasicClientCookie> cookies = Lists.newArrayList();
                    // Only each cookie's name and value are copied. Attributes parsed by
                    // HttpCookie are not carried into the client cookies.
                    for (HttpCookie cookie : HttpCookie.parse(sharepointOnlineCookies)) {
                        cookies.add(new BasicClientCookie(cookie.getName(), cookie.getValue()));
                    }
                    return cookies;
                }
            } catch (Exception e) {
                // Login errors are logged rather than thrown here, and the request goes out with
                // no cookies.
                logger.error("Error while processing buildSharepointOnlineCookies with URL [{}]", sharePointAdminUrl, e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Get the list of site collections from Sharepoint Online instance
     *
     * @param sharePointAdminUrl
     *            Sharepoint URL. Here we need the sharepoint admin url, i.e. https://<host>-admin.sharepoint.com
     * @param digestValue
     * @param schemaVersion
     * @param libraryVersion
     * @param startIndex
     *            Where the batch starts, null for the first one
     * @param siteCollectionUrls
     *            Set of site collection URL which gets populated after successfully parsing the data
     * @return where the next batch starts, null after the last one or on failure
     */
    protected String processQueryGetSitesFromSharepoint(final String sharePointAdminUrl, final String digestValue,
                                                      final String schemaVersion, final String libraryVersion, final String startIndex,
                                                      final Set<String> siteCollectionUrls) {
        // Stays null unless the response carries a string start index, and null tells the caller
        // there is no further batch.
        String nextStartIndex = null;

        // The request body reuses the versions read earlier. A null startIndex becomes a Null
        // parameter for the first batch, and any other value is sent as a String parameter.
        final String url = SharepointCSOMUtil.processQueryRestUrl(sharePointAdminUrl);

        // Query to get all sites from sharepoint
        final StringBuilder payload = new StringBuilder().append("<Request ") //
                .append("AddExpandoFieldTypeSuffix=\"true\" ") //
                .append("SchemaVersion=\"" + schemaVersion + "\" ") //
                .append("LibraryVersion=\"" + libraryVersion + "\" ") //
                .append("ApplicationName=\"SharePoint Online PowerShell (16.0.7813.0)\" ") //
                .append("xmlns=\"http://schemas.microsoft.com/sharepoint/clientquery/2009\">") //

                .append("<Actions>") //
                .append("<ObjectPath Id=\"4\" ObjectPathId=\"3\" />") //
                .append("<ObjectPath Id=\"6\" ObjectPathId=\"5\" />") //
                .append("<Query Id=\"7\" ObjectPathId=\"5\">") //
                .append("<Query SelectAllProperties=\"true\">") //
                .append("<Properties>") //
                .append("<Property Name=\"NextStartIndexFromSharePoint\" ScalarProperty=\"true\" />") //
                .append("</Properties>") //
                .append("</Query>") //
                .append("<ChildItemQuery SelectAllProperties=\"true\">") //
                .append("<Properties />") //
                .append("</ChildItemQuery>").append("</Query>").append("</Actions>") //

                .append("<ObjectPaths>") //
                .append("<Constructor Id=\"3\" TypeId=\"{268004ae-ef6b-4e9b-8425-127220d84719}\" />") //
                .append("<Method Id=\"5\" ParentId=\"3\" Name=\"GetSitePropertiesFromSharePoint\">") //
                .append("<Parameters>") //
                .append(startIndex == null ? "<Parameter Type=\"Null\" />" : "<Parameter Type=\"String\">" + startIndex + "</Parameter>") //
                .append("<Parameter Type=\"Boolean\">false</Parameter>") //
                .append("</Parameters>") //
                .append("</Method>") //
                .append("</ObjectPaths>") //
                .append("</Request>");

        // Any failure while sending or parsing is logged and returns null, ending the caller's
        // paging loop.
        try {
            StringEntity entity = new StringEntity(payload.toString(), ContentType.TEXT_XML);
            // This request also attaches cookies explicitly, besides the Cookie header that
            // buildSharepointOnlineHeaders may add.
            try (CloseableHttpResponse response = httpClient.request(url,
                    isSharepointOnline && StringUtils.isBlank(config.properties().sharepointOnlineAuthProperties().jsAuthConfigJson()))
                    .withHeader("Accept", "application/json")
                    .withHeader("X-ClientService-ClientTag", "TAPS (16.0.7813.0)")
                    .withHeader("X-FORMS_BASED_AUTH_ACCEPTED", "f")
                    .withHeader("X-RequestForceAuthentication", "true")
                    .withHeader("X-RequestDigest", digestValue)
                    .withHeaders(buildSharepointOnlineHeaders(sharePointAdminUrl))
                    .withCookies(buildSharepointOnlineCookies(sharePointAdminUrl))
                    .post(entity)) {

                // The response array is read as a stream. The first six elements are skipped, and
                // the seventh must be the object holding the child items and the next start index.
                try (InputStream stream = response.getEntity().getContent()) {
                    Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                    JsonReader jsonReader = gson.newJsonReader(reader);

                    jsonReader.beginArray();
                    jsonReader.skipValue();
                    jsonReader.skipValue();
                    jsonReader.skipValue();
                    jsonReader.skipValue();
                    jsonReader.skipValue();
                    jsonReader.skipValue();

                    jsonReader.beginObject();

                    // Only the "_Child_Items_" member, each child object giving its "Url", and
                    // the next start index are read. All other members are skipped.
                    while (jsonReader.hasNext()) {
                        // Member names are handled here. Values whose names were consumed but not
                        // read are skipped by the else branch on the next pass.
                        if (jsonReader.peek().equals(JsonToken.NAME)) {
                            String nextName = jsonReader.nextName();
                            if ("_Child_Items_".equals(nextName)) {
                                jsonReader.beginArray();
                                while (jsonReader.hasNext()) {
                                    jsonReader.beginObject();
                                    while (jsonReader.hasNext()) {
                                        // Any token that is not a name is skipped here, so only
                                        // named members of each child object are examined.
                                        if (!jsonReader.peek().equals(JsonToken.NAME)) {
                                            jsonReader.skipValue();
                                        } else {
                                            // The Url value is added to the caller's set, where
                                            // duplicates collapse. Any other member's value is
                                            // skipped.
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
                            } else if ("NextStartIndexFromSharePoint".equals(nextName) && jsonReader.peek().equals(JsonToken.STRING)) {
                                nextStartIndex = jsonReader.nextString();
                            }
                        } else {
                            // Handles values whose name was consumed without a read. For example,
                            // NextStartIndexFromSharePoint holding null fails the string check
                            // above, so its null is skipped here and nextStartIndex stays null.
                            jsonReader.skipValue();
                        }
                    }
                    // Closing the object and array checks that the response ended in the expected
                    // shape. A mismatch throws and is handled as a failure.
                    jsonReader.endObject();
                    jsonReader.endArray();
                    jsonReader.close();
                }
            }
        } catch (Exception e) {
            // URLs added before the error stay in the caller's set because the set is shared.
            logger.error("Error while processing processQueryGetSitesFromSharepoint with sharePointAdminUrl [{}]", sharePointAdminUrl, e);
            return null;
        }
        return nextStartIndex;
    }

    /**
     * Builds a new map on every call: User-Agent, the fixed headers, then either a bearer token or
     * the login cookies.
     */
    private Map<String, Object> buildSharepointOnlineHeaders(final String sharepointUrl) {
        // The bearer token is looked up by the derived web application URL, while cookies use the
        // full URL passed in.
        final String webAppUrl = SharepointUtil.getWebApplicationUrl(sharepointUrl);

        final Map<String, Object> headers = Maps.newHashMap();

        headers.put("User-Agent", properties.sharepointOnlineAuthProperties().userAgent());
        headers.putAll(sharepointOnlineHeaders);

        // With app-only auth any failure to get the token is thrown unchecked, which stops the
        // request that asked for headers.
        if (isAppOnlyAuth) {
            try {
                String bearerToken = getSharepointOnlineBearerToken(webAppUrl);
                headers.put("Authorization", "Bearer " + bearerToken);
            } catch (Throwable throwable) {
                throw new SharepointRuntimeException("Could not get bearer token for url " + webAppUrl, throwable);
            }
        } else {
            String sharepointOnlineCookies;
            try {
                sharepointOnlineCookies = getSharepointOnlineCookies(sharepointUrl);
            } catch (Exception e) {
                throw new SharepointRuntimeException("Could not get cookies", e);
            }
            // A null cookie string leaves out the Cookie header instead of sending an empty one.
            if (sharepointOnlineCookies != null) {
                headers.put("Cookie", sharepointOnlineCookies);
            }
        }
        return headers;
    }

    /**
     * Under app-only auth no request is made. A placeholder with the URL as id and length 0 is
     * returned, and all other cases defer to the base class.
     */
    @Override
    public Optional<SharepointAttachment> getAttachmentMetadata(String attachmentUrl) {
        if (isAppOnlyAuth) {
            // with app-only auth the metadata is not fetched; only the url is used as id
            return Optional.of(new SharepointAttachment.Builder() {{
                id = attachmentUrl;
                length = 0L;
            }}.create());
        }

        return super.getAttachmentMetadata(attachmentUrl);
    }
}
