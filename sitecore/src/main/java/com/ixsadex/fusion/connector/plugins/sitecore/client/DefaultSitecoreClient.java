/*
 * Talks to a Sitecore server in two ways: REST GETs under /sitecore/api/ssc for items, children
 * and media, and a SQL query loaded from the classpath for changed items. login stores an auth
 * cookie and a token, and addAuthentication attaches them to each later GET, so login is expected
 * to run before item calls. Every GET goes through runQuery and the shared Retryer. The Retryer's
 * predicate, set in the constructor, logs in again on a 403 and retries, stops on a 404, and
 * retries anything else. The nested Builder assembles each request target from the configured
 * server URL, path segments and query parameters.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugins.sitecore.config.SitecoreConfig;
import com.ixsadex.fusion.connector.plugins.sitecore.exception.SitecoreException;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreChangeAction;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItem;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItemChange;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItemList;
import com.ixsadex.fusion.connector.plugins.sitecore.sql.ConnectionProvider;
import com.ixsadex.fusion.connector.plugins.sitecore.util.SitecoreConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSitecoreClient implements SitecoreClient {
  private static final Logger logger = LoggerFactory.getLogger(DefaultSitecoreClient.class);

  private final SitecoreConfig sitecoreConfig;
  private final Client httpClient;
  private final ConnectionProvider connectionProvider;
  /**
   * Token and cookie are set only by login and read by addAuthentication on every GET; either may
   * stay null if the login response lacked it.
   */
  private String token;
  private Cookie cookie;
  private final Retryer retryer;
  /**
   * SQL text of incremental-query.sql, read once at construction; processChangesSince binds five
   * positional parameters into it.
   */
  private final String incrementalQuery;

  @Inject
  public DefaultSitecoreClient(Client httpClient, SitecoreConfig sitecoreConfig,
                               Provider<Retryer> retryerProvider, ConnectionProvider connectionProvider) {
    this.sitecoreConfig = sitecoreConfig;
    this.httpClient = httpClient;
    this.retryer = retryerProvider.get();
    this.connectionProvider = connectionProvider;

    // re-login when the auth session expires
    this.retryer.withRetryOn(throwable -> {
      // The predicate decides whether the Retryer tries again. On 403 it first calls login, so the
      // retried request carries fresh credentials, and it still returns true when that login
      // fails. A 404 returns false, so that failure is not retried. Other statuses and
      // non-Sitecore throwables are retried, including the plain Exception that runQuery wraps
      // around unexpected errors.
      if (throwable instanceof SitecoreException) {
        SitecoreException sitecoreException = (SitecoreException) throwable;
        switch (sitecoreException.getResponseStatus()) {
          case 403:
            logger.warn("Sitecore auth session expired");

            try {
              this.login();
              logger.warn("Sitecore auth session refreshed");
            } catch (final Exception refreshException) {
              logger.error("Cannot refresh Sitecore auth session: {}", refreshException.getMessage());
            }

            return true;
          case 404:
            return false;
          default:
            return true;
        }
      }

      return true;
    });

    // Loaded once here so every processChangesSince call reuses the same text; a read failure
    // makes construction fail.
    try (InputStream queryStream = this.getClass().getResourceAsStream("/incremental-query.sql")) {
      this.incrementalQuery = IOUtils.toString(queryStream, "UTF-8");
    } catch (IOException e) {
      throw new RuntimeException("Could not read the incremental-query.sql file from the classpath", e);
    }
  }

  @Override
  public void login() throws Exception {
    // Posts the credentials as JSON to /sitecore/api/ssc/auth/login, with the domain fixed to
    // sitecore.
    final WebTarget webTarget = Builder.newBuilder(sitecoreConfig, httpClient)
       .withPath("/sitecore/api/ssc", false)
       .withPath("/auth/login", false)
       .build();

    Map<String, String> loginData = new HashMap<>();
    loginData.put("domain", "sitecore");
    loginData.put("username", sitecoreConfig.properties().sitecoreUsername());
    loginData.put("password", sitecoreConfig.properties().sitecorePassword());

    Response response = webTarget
        .request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.json(loginData));

    // Any status other than 200 aborts with the server's response body in the message, and the
    // previous cookie and token are left as they were.
    int responseStatus = response.getStatus();
    if (responseStatus != Response.Status.OK.getStatusCode()) {
      throw new Exception(String.format("Login request failed: status[%s], error: [%s]",
              responseStatus, response.readEntity(String.class)));
    }

    // Only the .ASPXAUTH cookie is kept; if it is absent, the previous cookie stays.
    if (response.getCookies().containsKey(".ASPXAUTH")) {
      this.cookie = response.getCookies().get(".ASPXAUTH").toCookie();
    }

    // The buffered body is parsed as a JSON object. A body that fails to parse is only logged,
    // which leaves authentication to the cookie.
    response.bufferEntity();
    final String json = response.readEntity(String.class);
    if (StringUtils.isNotBlank(json)) {
      Map<String, String> loginResp = null;
      try {
        loginResp = (Map) SitecoreConstants.OBJECT_MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
        });
      } catch (IOException e) {
        logger.debug("Could not read the login response JSON string. Will rely on the cookie based auth.", e);
      }
      if (loginResp != null) {
        // A response without a token key sets token to null, and addAuthentication then skips the
        // header.
        this.token = loginResp.get("token");
      }
    }
  }

  @Override
  public void testDatabaseCredentials() throws Exception {
    // Runs the change query with a cutoff four days ahead and a consumer that ignores every row,
    // so only a failure to connect, prepare or execute shows up, as an exception.
    this.processChangesSince("", OffsetDateTime.now().plusDays(4), change -> {
    });
  }

  @Override
  public SitecoreItem getItemByPath(String itemPath, Map<String, String> parameters) throws Exception {
    final Builder builder = Builder.newBuilder(sitecoreConfig, httpClient)
       .withPath("/sitecore/api/ssc", false)
       .withPath("/item", false);
    this.withDatabase(builder);

    // Copied so the caller's map is not modified; the path entry overrides any path the caller
    // passed.
    final Map<String, String> parametersWithItemPath = new HashMap<>(parameters);
    parametersWithItemPath.put("path", itemPath);
    parametersWithItemPath.forEach((key, value) -> builder.withParam(key, value));

    final Map<String, Object> response = runQuery(builder.build(), Map.class);

    // No response headers are collected here, unlike getItemById.
    return SitecoreItem.transform(response, Collections.emptyMap());
  }

  @Override
  public SitecoreItem getItemById(String itemId, Map<String, String> parameters) throws Exception {
    // The id is URL-encoded as one path segment, e.g. {AB-12} becomes /%7BAB-12%7D.
    final Builder builder = Builder.newBuilder(sitecoreConfig, httpClient)
       .withPath("/sitecore/api/ssc", false)
       .withPath("/item", false)
       .withPath(itemId, true);
    this.withDatabase(builder);

    parameters.forEach((key, value) -> builder.withParam(key, value));

    // Filled by runQuery with ContentLength from the response and handed to
    // SitecoreItem.transform.
    final HashMap<String, Object> headers = new HashMap<>();
    final Map<String, Object> response = runQuery(builder.build(), Map.class, headers);

    return SitecoreItem.transform(response, headers);
  }

  @Override
  public SitecoreItemList getItemChildren(String itemId, Map<String, String> parameters) throws Exception {
    // Targets /sitecore/api/ssc/item/<encoded id>/children; the response body is read as a JSON
    // array of item maps.
    final Builder builder = Builder.newBuilder(sitecoreConfig, httpClient)
       .withPath("/sitecore/api/ssc", false)
       .withPath("/item", false)
       .withPath(itemId, true)
       .withPath("/children", false);
    this.withDatabase(builder);

    parameters.forEach((key, value) -> builder.withParam(key, value));

    final List<Map<String, Object>> response = runQuery(builder.build(), List.class);
    return SitecoreItemList.transform(response);
  }

  @Override
  public void processChangesSince(String itemPath, OffsetDateTime since, Consumer<SitecoreItemChange> changeConsumer) throws Exception {
    try(Connection con = connectionProvider.get()){
      try (PreparedStatement pstmt = con.prepareStatement(incrementalQuery)) {
        // resultsLastQuery is -1 until the first page runs, which forces at least one query.
        int resultsLastQuery = -1;
        int pageNumber = 0;

        // keep paging while the last page came back full
        while (resultsLastQuery == -1 || resultsLastQuery == sitecoreConfig.properties().databaseProperties().sitecoreDatabaseMaxQuerySize()) {
          // Parameters 1-5 are the path prefix pattern (itemPath followed by %), the cutoff as a
          // UTC wall-clock timestamp (10:00+02:00 becomes 08:00), the page size, the 1-based page
          // number and the page size again. With a size of 100, a full page of 100 rows fetches
          // page 2, and a page of 37 rows ends the loop.
          pstmt.setString(1, itemPath + "%");
          pstmt.setTimestamp(2, Timestamp.valueOf(since.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));
          pstmt.setInt(3, sitecoreConfig.properties().databaseProperties().sitecoreDatabaseMaxQuerySize());
          pstmt.setInt(4, ++pageNumber);
          pstmt.setInt(5, sitecoreConfig.properties().databaseProperties().sitecoreDatabaseMaxQuerySize());
          logger.debug("Changes sql query: {}", pstmt.toString());

          ResultSet rs = pstmt.executeQuery();
          resultsLastQuery = 0;
          while (rs.next()) {
            resultsLastQuery++;

            // IDs are lower-cased, Action must name a SitecoreChangeAction constant or valueOf
            // throws, and Date is read as a UTC time.
            changeConsumer.accept(new SitecoreItemChange(
                    rs.getString("ID").toLowerCase(),
                    rs.getString("ItemPath"),
                    rs.getString("Name"),
                    SitecoreChangeAction.valueOf(rs.getString("Action")),
                    OffsetDateTime.of(rs.getTimestamp("Date").toLocalDateTime(), ZoneOffset.UTC)));
          }
        }
      }
    }
  }

  @Override
  public InputStream getMediaItemData(String mediaItemURL) {
    // The media URL is appended unencoded after one slash, with a single leading slash stripped,
    // so it must already be a valid path; the body comes back as a stream.
    final Builder builder = Builder.newBuilder(sitecoreConfig, httpClient)
        .withPath(mediaItemURL, false);
    this.withDatabase(builder);

    return runQuery(builder.build(), InputStream.class);
  }

  /**
   * Adds a database query parameter only when the config, its properties and the database name are
   * all non-null and the name is non-empty.
   */
  private void withDatabase(Builder builder) {
    // use specific database if defined
    Optional.ofNullable(sitecoreConfig)
        .map(SitecoreConfig::properties)
        .map(SitecoreConfig.Properties::sitecoreDatabase)
        .map(Strings::emptyToNull)
        .ifPresent(sitecoreDb -> builder.withParam("database", sitecoreDb));
  }

  /**
   * Each credential is sent when it is present; with neither present, the request carries no
   * authentication.
   */
  private Invocation.Builder addAuthentication(WebTarget webTarget) {
    Invocation.Builder res = webTarget.request();

    if (this.cookie != null) {
      res.cookie(this.cookie);
    }

    if (StringUtils.isNotBlank(this.token)) {
      res.header("token", this.token);
    }

    return res;
  }

  private <T> T runQuery(WebTarget webTarget, Class<T> responseType) {
    return this.runQuery(webTarget, responseType, new HashMap<>());
  }

  /**
   * Each attempt builds a fresh request from webTarget, so credentials refreshed by a 403 re-login
   * are used. A non-200 status becomes a SitecoreException carrying that status for the retry
   * predicate. Any other throwable is logged and wrapped in a plain Exception. Headers are merged
   * on every attempt, so the last attempt's ContentLength wins.
   */
  private <T> T runQuery(WebTarget webTarget, Class<T> responseType, HashMap<String, Object> headers) {
    return this.retryer.get(() -> {
      try {
        final Invocation.Builder builder = addAuthentication(webTarget);
        final Response response = builder.get();

        headers.putAll(buildHeadersMap(response));

        final int responseStatus = response.getStatus();
        if (responseStatus != Response.Status.OK.getStatusCode()) {
          throw new SitecoreException(String.format("Error in request, error: [%s]",
              response.readEntity(String.class)), responseStatus);
        }

        return response.readEntity(responseType);
      } catch (SitecoreException e) {
        throw e;
      } catch (Throwable t) {
        logger.error("Unexpected error: [{}]", t.getMessage());
        throw new Exception(t);
      }
    });
  }

  /**
   * Collects path segments and query parameters for one request; each withPath call adds exactly
   * one slash-prefixed segment.
   */
  private static class Builder {
    private SitecoreConfig config;
    private Client client;
    private StringBuilder path;
    private Map<String, String> params;

    public Builder(SitecoreConfig config, Client client) {
      this.config = config;
      this.client = client;
      this.path = new StringBuilder();
      this.params = new HashMap<>();
    }

    public static Builder newBuilder(SitecoreConfig config, Client client) {
      return new Builder(config, client);
    }

    /**
     * Strips a single leading slash before adding its own, so withPath("/item", false) and
     * withPath("item", false) both append /item, while a value starting with two slashes still
     * yields two.
     */
    public Builder withPath(String path, boolean encode) {
      this.path.append("/");
      if (path.startsWith("/")) {
        path = path.substring(1, path.length());
      }

      try {
        if (encode) {
          this.path.append(URLEncoder.encode(path, "UTF-8"));
        } else {
          this.path.append(path);
        }
        return this;
      } catch (UnsupportedEncodingException e) {
        // UTF-8 is a charset every JVM must support, so this branch is not expected to run.
        throw new RuntimeException(String.format("Can not encode path: [%s]", path));
      }
    }

    public Builder withParam(String paramKey, String paramValue) {
      this.params.put(paramKey, paramValue);
      return this;
    }

    public WebTarget build() {
      // WebTarget is immutable and queryParam returns a new target, so the lambda keeps the latest
      // one in an AtomicReference. Parameters are added in HashMap iteration order.
      final AtomicReference<WebTarget> target = new AtomicReference<>();
      final WebTarget initialWebTarget = client
          .target(config.properties().sitecoreServerURL())
          .path(this.path.toString());

      target.set(initialWebTarget);
      this.params.forEach((key, value) -> target.set(target.get().queryParam(key, value)));

      return target.get();
    }
  }

  private Map<String, Object> buildHeadersMap(Response response) {
    final Map<String, Object> headersMap = new HashMap<>();
    // getLength yields -1 when the response has no Content-Length header.
    headersMap.put("ContentLength", response.getLength());
    return headersMap;
  }

  /**
   * Exposes the stored credentials to tests in the same package.
   */
  @VisibleForTesting
  Cookie getCookie() {
    return cookie;
  }

  @VisibleForTesting
  String getToken() {
    return token;
  }
}
