package com.ixsadex.fusion.connector.plugins.sharepoint.online;

import com.ixsadex.connector.plugins.sharepoint.config.DebugConfig;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.online.auth.CertificateAuthParams;
import com.ixsadex.connector.plugins.sharepoint.online.auth.ClientSecretParams;
import com.ixsadex.connector.plugins.sharepoint.online.auth.OAuthRefreshTokenParams;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.schema.Builder;

import java.io.File;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * SharePoint Online sign-in through the authenticator of com.ixsadex.connector.plugins.sharepoint, which takes
 * the same arguments for the cookies and the credentials' parameter objects for the bearer token.
 */
public class DefaultSharepointOnlineAuthenticator implements SharepointOnlineAuthenticator {

  private final com.ixsadex.connector.plugins.sharepoint.online.DefaultSharepointOnlineAuthenticator authenticator;

  @Inject
  public DefaultSharepointOnlineAuthenticator(CloseableHttpClient httpClient, Retryer retryer, SharepointConfig config) {
    com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig onlineConfig =
        Builder.create(com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig.class)
            .set(com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig::properties,
                Builder.create(com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig.Properties.class)
                    .set(com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig.Properties::sharepointOnlineAuthProperties,
                        config.properties().sharepointOnlineAuthProperties())
                    .set(com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig.Properties::debug,
                        Builder.create(DebugConfig.Properties.class).get())
                    .get())
            .get();
    this.authenticator = new com.ixsadex.connector.plugins.sharepoint.online.DefaultSharepointOnlineAuthenticator(
        new SharepointHttpClient(httpClient, retryer, onlineConfig), onlineConfig);
  }

  /**
   * SharepointOnlineClient passes: account, password, web application URL, proxy host and port, user agent and the
   * browser sign-in settings (JSON, login URL, Selenium URL).
   */
  @Override
  public String getAuthCookies(String username, String password, String sharepointUrl, String proxyHost, Integer proxyPort,
                               String capUserAgent, String jsAuthConfigJson, String jsAuthLoginUrl, String jsAuthSeleniumUrl) throws Exception {
    return authenticator.getAuthCookies(username, password, sharepointUrl, proxyHost, proxyPort, capUserAgent,
        jsAuthConfigJson, jsAuthLoginUrl, jsAuthSeleniumUrl);
  }

  /**
   * SharepointOnlineClient passes: web application URL, client id, tenant, login endpoint, PKCS12 keystore (base64)
   * and its password, client secret, refresh token and the file that keeps it, proxy host and port. The keystore
   * comes first, then the refresh token, then the client secret.
   */
  @Override
  public BearerToken getBearerToken(String webApplicationUrl, String clientId, String tenant, String loginEndpoint,
                                    String keystoreBase64, String keystorePassword, String clientSecret, String refreshToken,
                                    File refreshTokenFile, String proxyHost, Integer proxyPort) throws Throwable {
    com.ixsadex.connector.plugins.sharepoint.online.BearerToken token;
    if (StringUtils.isNotBlank(keystoreBase64)) {
      token = authenticator.getBearerToken(CertificateAuthParams.builder().sharepointWebApplicationUrl(webApplicationUrl)
          .clientId(clientId).tenant(tenant).azureLoginEndpoint(loginEndpoint).pkcs12KeystoreBase64String(keystoreBase64)
          .pkcs12KeystorePassword(keystorePassword).proxyHost(proxyHost).proxyPort(proxyPort).build());
    } else if (StringUtils.isNotBlank(refreshToken)) {
      token = authenticator.getBearerToken(OAuthRefreshTokenParams.builder().sharepointWebApplicationUrl(webApplicationUrl)
          .clientId(clientId).tenant(tenant).azureLoginEndpoint(loginEndpoint).clientSecret(clientSecret)
          .refreshToken(refreshToken).refreshTokenFile(refreshTokenFile).proxyHost(proxyHost).proxyPort(proxyPort).build());
    } else {
      token = authenticator.getBearerToken(ClientSecretParams.builder().sharepointWebApplicationUrl(webApplicationUrl)
          .clientId(clientId).clientSecret(clientSecret).proxyHost(proxyHost).proxyPort(proxyPort).build());
    }
    return new BearerToken(token.getToken(), token.getExpiresOnUtc().toInstant());
  }
}
