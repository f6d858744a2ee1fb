package com.ixsadex.connectors.anda;

import com.ixsadex.fusion.connector.plugins.sharepoint.constants.SharepointConstants;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.BearerToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.DefaultSharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointXMLUtil;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs the classic connector in to SharePoint Online the way the SharePoint (v2) connector does: a
 * user's name and password get a binary security token from the security token service (STS), which
 * the site's idcrl.svc turns into the SPOIDCRL login cookie; an app gets a bearer token from Azure AD.
 */
public class SharepointOnlineAuthenticator extends DefaultSharepointOnlineAuthenticator {

    private static final Logger LOG = LoggerFactory.getLogger(SharepointOnlineAuthenticator.class);

    private final String stsUrl;

    public SharepointOnlineAuthenticator(String stsUrl) {
        this.stsUrl = stsUrl;
    }

    /**
     * The STS that signs users in: Microsoft's online one, which takes a managed account's name and
     * password, on the login host of the system property login.microsoftonline.com when it is set.
     */
    public static String getStsAuthUrl(String username, boolean diagnosticMode, HttpHost proxy) {
        String url = StringUtils.replace(SharepointConstants.MICROSOFT_ONLINE_LOGIN_SRF_URL, "https://login.microsoftonline.com",
            System.getProperty("login.microsoftonline.com", "https://login.microsoftonline.com"));
        if (diagnosticMode) {
            LOG.info("Signing {} in through the STS {}", username, url);
        }
        return url;
    }

    /**
     * Signs the user in to the SharePoint site of the URL and returns its login cookie
     * ("SPOIDCRL=...").
     */
    public String getAuthCookies(String username, String password, String sharepointUrl, HttpHost proxy, boolean diagnosticMode) throws Exception {
        HttpClient client = proxy == null ? HttpClient.newHttpClient()
            : HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress(proxy.getHostName(), proxy.getPort()))).build();
        String tokenRequest;
        try (InputStream template = SharepointOnlineAuthenticator.class.getResourceAsStream("/impl/def/auth/mso-binary-token-request-template.xml")) {
            tokenRequest = String.format(IOUtils.toString(template, StandardCharsets.UTF_8), sharepointUrl,
                StringEscapeUtils.escapeXml10(username), StringEscapeUtils.escapeXml10(password));
        }
        HttpResponse<String> tokenResponse = client.send(HttpRequest.newBuilder(URI.create(stsUrl))
            .header("Content-Type", "application/soap+xml; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(tokenRequest)).build(), HttpResponse.BodyHandlers.ofString());
        String token = SharepointXMLUtil.getTextNode("//*[local-name()='BinarySecurityToken']", SharepointXMLUtil.loadDocument(tokenResponse.body()));
        if (StringUtils.isBlank(token)) {
            throw new Exception("No security token for " + username + " from " + stsUrl + ": " + tokenResponse.body());
        }
        HttpResponse<Void> cookieResponse = client.send(HttpRequest.newBuilder(URI.create(String.format(SharepointConstants.ID_CRL_URL,
                StringUtils.removeEnd(sharepointUrl, "/"))))
            .header("Authorization", String.format(SharepointConstants.IDCTL_AUTHORIZATION_HEADER_TEMPLATE, token))
            .header("X-IDCRL_ACCEPTED", "t").GET().build(), HttpResponse.BodyHandlers.discarding());
        if (diagnosticMode) {
            LOG.info("Signed {} in to {}: status {}", username, sharepointUrl, cookieResponse.statusCode());
        }
        return cookieResponse.headers().allValues("Set-Cookie").stream()
            .filter(cookie -> cookie.startsWith("SPOIDCRL="))
            .map(cookie -> cookie.split(";")[0])
            .findFirst().orElseThrow(() -> new Exception("No SPOIDCRL cookie from " + sharepointUrl));
    }

    /**
     * As the SharePoint (v2) authenticator gets it, its failures as exceptions.
     */
    @Override
    public BearerToken getBearerToken(String sharepointUrl, String clientId, String tenant, String loginEndpoint, String pfx,
                                      String pfxPassword, String clientSecret, String refreshToken, File refreshTokenFile,
                                      String proxyHost, Integer proxyPort) throws Exception {
        try {
            return super.getBearerToken(sharepointUrl, clientId, tenant, loginEndpoint, pfx, pfxPassword, clientSecret,
                refreshToken, refreshTokenFile, proxyHost, proxyPort);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }
}
