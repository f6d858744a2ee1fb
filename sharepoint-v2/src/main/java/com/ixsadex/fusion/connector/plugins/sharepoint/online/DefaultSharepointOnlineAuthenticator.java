/*
 * Gets SharePoint Online credentials through two independent calls. The only things they share are
 * the login-host override and the request template, which is loaded once when the class loads.
 * getAuthCookies sends two requests in a fixed order on one HttpClient: a SOAP POST that yields a
 * binary token, then a GET on the site that must answer with an SPOIDCRL cookie. getBearerToken
 * takes one of two branches: a hand-built OAuth form post when there is no certificate but there
 * is a refresh token, or an MSAL client-credentials request otherwise. The refresh branch reads
 * and rewrites the refresh token file, so successive calls on one file follow a single token
 * chain.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.online;

import com.google.gson.Gson;
import com.ixsadex.fusion.connector.plugins.sharepoint.constants.SharepointConstants;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointXMLUtil;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.IClientCredential;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Signs in to SharePoint Online. Cookies: the login service (RST2.srf) issues a binary security
 * token for the SharePoint address in exchange for a managed account's name and password, and the
 * site's idcrl.svc turns it into the SPOIDCRL cookie. Bearer tokens: Azure AD's token endpoint, with
 * the app's certificate or client secret (client credentials), or with the refresh token kept in the
 * refresh token file, which gets the new refresh token back. The login host is the system property
 * "login.microsoftonline.com" when it is set.
 */
public class DefaultSharepointOnlineAuthenticator implements SharepointOnlineAuthenticator {

  private static final String LOGIN_HOST = "https://login.microsoftonline.com";
  private static final String MSO_BINARY_TOKEN_REQUEST_TEMPLATE;

  static {
    // The template is read once per class load; a read failure aborts class initialization, so no
    // instance can ever exist without it.
    try (InputStream is = DefaultSharepointOnlineAuthenticator.class.getResourceAsStream("/impl/def/auth/mso-binary-token-request-template.xml")) {
      MSO_BINARY_TOKEN_REQUEST_TEMPLATE = IOUtils.toString(is, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException("Could not read mso-binary-token-request-template.xml", e);
    }
  }

  private final Gson gson = new Gson();

  @Inject
  public DefaultSharepointOnlineAuthenticator() {
  }

  /**
   * Replaces every occurrence of the default host prefix with the system property's value; a URL
   * that does not contain that prefix is returned unchanged.
   */
  private static String onLoginHost(String url) {
    return StringUtils.replace(url, LOGIN_HOST, System.getProperty("login.microsoftonline.com", LOGIN_HOST));
  }

  /**
   * proxyPort must be non-null whenever proxyHost is set, or unboxing it throws. timeoutMs only
   * bounds connecting, not waiting for a response.
   */
  private static HttpClient httpClient(String proxyHost, Integer proxyPort, Integer timeoutMs) {
    HttpClient.Builder builder = HttpClient.newBuilder();
    if (proxyHost != null) {
      builder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
    }
    if (timeoutMs != null) {
      builder.connectTimeout(Duration.ofMillis(timeoutMs));
    }
    return builder.build();
  }

  @Override
  public String getAuthCookies(String username, String password, String sharepointUrl, String tenant, Integer timeoutMs) throws Exception {
    HttpClient client = httpClient(null, null, timeoutMs);
    // Fills the template's three placeholders in order: site URL, user name, password. Only the
    // user name and password are XML-escaped.
    String tokenRequest = String.format(MSO_BINARY_TOKEN_REQUEST_TEMPLATE, sharepointUrl,
        StringEscapeUtils.escapeXml10(username), StringEscapeUtils.escapeXml10(password));
    HttpResponse<String> tokenResponse = client.send(HttpRequest.newBuilder(URI.create(onLoginHost(SharepointConstants.MICROSOFT_ONLINE_LOGIN_SRF_URL)))
        .header("Content-Type", "application/soap+xml; charset=utf-8")
        .POST(HttpRequest.BodyPublishers.ofString(tokenRequest)).build(), HttpResponse.BodyHandlers.ofString());
    // Matching on local-name() finds the token whatever namespace prefix the response uses for it.
    String binaryToken = SharepointXMLUtil.getTextNode("//*[local-name()='BinarySecurityToken']", SharepointXMLUtil.loadDocument(tokenResponse.body()));
    if (StringUtils.isBlank(binaryToken)) {
      throw new Exception("No security token for " + username + " from " + SharepointConstants.MICROSOFT_ONLINE_LOGIN_SRF_URL + ": " + tokenResponse.body());
    }
    // The trailing slash is removed so the idcrl address is built from the bare site URL, whether
    // or not the caller ended it with "/".
    HttpResponse<Void> cookieResponse = client.send(HttpRequest.newBuilder(URI.create(String.format(SharepointConstants.ID_CRL_URL, StringUtils.removeEnd(sharepointUrl, "/"))))
        .header("Authorization", String.format(SharepointConstants.IDCTL_AUTHORIZATION_HEADER_TEMPLATE, binaryToken))
        .header("X-IDCRL_ACCEPTED", "t").GET().build(), HttpResponse.BodyHandlers.discarding());
    // Keeps only the name=value part of the first SPOIDCRL cookie; for example "SPOIDCRL=abc;
    // path=/; secure" gives "SPOIDCRL=abc". The response status is not checked, and a missing
    // cookie throws.
    return cookieResponse.headers().allValues("Set-Cookie").stream()
        .filter(c -> c.startsWith("SPOIDCRL="))
        .map(c -> c.split(";")[0])
        .findFirst().orElseThrow(() -> new Exception("No SPOIDCRL cookie from " + sharepointUrl));
  }

  /**
   * The arguments are, as SharepointOnlineClient passes them: the SharePoint resource, the app's client
   * id, tenant and login endpoint, its PKCS12 certificate (base64) and password, its client secret, its
   * refresh token and the file that keeps the latest one, and the proxy host and port (a null host
   * means none).
   */
  @Override
  public BearerToken getBearerToken(String resource, String clientId, String tenant, String loginEndpoint,
                                    String pfxBase64, String pfxPassword, String clientSecret, String refreshToken,
                                    File refreshTokenFile, String proxyHost, Integer proxyPort) throws Throwable {
    // With a trailing slash on the endpoint E and tenant t, the authority is "E/t/"; the token
    // path is appended to it directly.
    String authority = onLoginHost(StringUtils.removeEnd(loginEndpoint, "/")) + "/" + tenant + "/";
    // For example resource "R/" gives scope "R/.default".
    String scope = StringUtils.removeEnd(resource, "/") + "/.default";
    // A certificate always wins: the refresh branch runs only when there is no certificate and a
    // refresh token is given.
    if (StringUtils.isBlank(pfxBase64) && StringUtils.isNotBlank(refreshToken)) {
      StringBuilder form = new StringBuilder("grant_type=refresh_token");
      // Once the file exists its content replaces the refreshToken argument, since each successful
      // refresh writes the newest token there. Map.of throws if any value, such as clientId, is
      // null.
      Map<String, String> parameters = Map.of("client_id", clientId, "scope", scope,
          "refresh_token", refreshTokenFile.exists() ? FileUtils.readFileToString(refreshTokenFile, StandardCharsets.UTF_8).trim() : refreshToken);
      parameters.forEach((k, v) -> form.append('&').append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
      // In this branch a client secret is optional and is sent only when non-blank.
      if (StringUtils.isNotBlank(clientSecret)) {
        form.append("&client_secret=").append(URLEncoder.encode(clientSecret, StandardCharsets.UTF_8));
      }
      HttpResponse<String> response = httpClient(proxyHost, proxyPort, null).send(HttpRequest.newBuilder(URI.create(authority + "oauth2/v2.0/token"))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
      // Gson parses JSON numbers as Double, which is why expires_in is later read through Number.
      Map<?, ?> token = gson.fromJson(response.body(), Map.class);
      if (response.statusCode() != 200 || token.get("access_token") == null) {
        throw new Exception("Could not refresh the bearer token from " + authority + ": " + response.body());
      }
      // The file is overwritten only when a new refresh token comes back; otherwise it keeps the
      // previous one.
      if (token.get("refresh_token") != null) {
        FileUtils.writeStringToFile(refreshTokenFile, (String) token.get("refresh_token"), StandardCharsets.UTF_8);
      }
      // The expiry is taken from the local clock on receipt; for example expires_in 3599 gives now
      // plus 3599 seconds. A response without expires_in throws.
      return new BearerToken((String) token.get("access_token"),
          Instant.now().plusSeconds(((Number) token.get("expires_in")).longValue()));
    }
    // The certificate is decoded from standard base64 and opened with pfxPassword; without one,
    // the client secret is used.
    IClientCredential credential = StringUtils.isNotBlank(pfxBase64)
        ? ClientCredentialFactory.createFromCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(pfxBase64)), pfxPassword)
        : ClientCredentialFactory.createFromSecret(clientSecret);
    ConfidentialClientApplication.Builder application = ConfidentialClientApplication.builder(clientId, credential).authority(authority);
    if (proxyHost != null) {
      application.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
    }
    // get() blocks until MSAL returns a token; a failure surfaces as an ExecutionException
    // wrapping the cause.
    IAuthenticationResult result = application.build()
        .acquireToken(ClientCredentialParameters.builder(Collections.singleton(scope)).build()).get();
    return new BearerToken(result.accessToken(), result.expiresOnDate().toInstant());
  }
}
