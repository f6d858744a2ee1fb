package com.ixsadex.connectors.anda;

import com.google.gson.Gson;

import crawler.common.sharepoint.util.BearerToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs in to SharePoint Online: a user gets the FedAuth and rtFa login cookies through the
 * security token service (STS), an app gets an Azure AD bearer token with its client secret,
 * certificate or refresh token. The Microsoft login host is the system property
 * sharepoint.online.login.url.
 */
public class SharepointOnlineAuthenticator {

    private static final Logger LOG = LoggerFactory.getLogger(SharepointOnlineAuthenticator.class);

    public static final String LOGIN_URL = System.getProperty("sharepoint.online.login.url", "https://login.microsoftonline.com");

    /**
     * WS-Trust request for a binary security token: username, password, the site to sign in to.
     */
    private static final String STS_REQUEST = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
        + "<s:Header><a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
        + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
        + "<o:UsernameToken><o:Username>%s</o:Username><o:Password>%s</o:Password></o:UsernameToken></o:Security></s:Header>"
        + "<s:Body><t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
        + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>%s</a:Address></a:EndpointReference></wsp:AppliesTo>"
        + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
        + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
        + "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType></t:RequestSecurityToken></s:Body></s:Envelope>";

    private static final Pattern BINARY_TOKEN = Pattern.compile("<wsse:BinarySecurityToken[^>]*>([^<]+)</wsse:BinarySecurityToken>");

    private final String stsUrl;

    public SharepointOnlineAuthenticator(String stsUrl) {
        this.stsUrl = stsUrl;
    }

    /**
     * The STS that signs users in: the Microsoft online one, which takes the user's name and
     * password itself (managed accounts).
     */
    public static String getStsAuthUrl(String username, boolean diagnosticMode, HttpHost proxy) {
        String url = LOGIN_URL + "/extSTS.srf";
        if (diagnosticMode) {
            LOG.info("STS for {}: {}", username, url);
        }
        return url;
    }

    /**
     * Signs the user in to the SharePoint web application of the URL and returns its cookies as
     * "FedAuth=...; rtFa=...".
     */
    public String getAuthCookies(String username, String password, String sharepointUrl, HttpHost proxy, boolean diagnosticMode) throws Exception {
        URI uri = new URI(sharepointUrl);
        String webAppUrl = uri.getScheme() + "://" + uri.getAuthority();
        try (CloseableHttpClient client = HttpClients.custom().setProxy(proxy).disableRedirectHandling().disableCookieManagement().build()) {
            HttpPost stsRequest = new HttpPost(stsUrl);
            stsRequest.setEntity(new StringEntity(String.format(STS_REQUEST, StringEscapeUtils.escapeXml(username),
                StringEscapeUtils.escapeXml(password), webAppUrl), ContentType.create("application/soap+xml", StandardCharsets.UTF_8)));
            String stsResponse;
            try (CloseableHttpResponse response = client.execute(stsRequest)) {
                stsResponse = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
            Matcher token = BINARY_TOKEN.matcher(stsResponse);
            if (!token.find()) {
                throw new Exception("No security token from " + stsUrl + " for " + username + ": " + stsResponse);
            }
            HttpPost signIn = new HttpPost(webAppUrl + "/_forms/default.aspx?wa=wsignin1.0");
            signIn.setEntity(new StringEntity(StringEscapeUtils.unescapeXml(token.group(1)), ContentType.APPLICATION_FORM_URLENCODED));
            List<String> cookies = new ArrayList<>();
            try (CloseableHttpResponse response = client.execute(signIn)) {
                for (org.apache.http.Header header : response.getHeaders("Set-Cookie")) {
                    String cookie = header.getValue().split(";", 2)[0];
                    if (cookie.startsWith("FedAuth=") || cookie.startsWith("rtFa=")) {
                        cookies.add(cookie);
                    }
                }
            }
            if (diagnosticMode) {
                LOG.info("Signed in {} to {}: cookies {}", username, webAppUrl, cookies.size());
            }
            return String.join("; ", cookies);
        }
    }

    /**
     * An Azure AD token for the SharePoint web application of the URL, from the tenant's token
     * endpoint under loginEndpoint: with the refresh token (the file's, which is kept up to date,
     * else the one given), else the client secret, else a client assertion signed with the base64
     * PFX certificate.
     */
    public BearerToken getBearerToken(String sharepointUrl, String clientId, String tenant, String loginEndpoint, String pfx,
                                      String pfxPassword, String clientSecret, String refreshToken, File refreshTokenFile,
                                      String proxyHost, Integer proxyPort) throws Exception {
        URI uri = new URI(sharepointUrl);
        String tokenUrl = StringUtils.removeEnd(loginEndpoint, "/") + "/" + tenant + "/oauth2/token";
        if (refreshTokenFile != null && refreshTokenFile.exists()) {
            refreshToken = FileUtils.readFileToString(refreshTokenFile, StandardCharsets.UTF_8).trim();
        }
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("client_id", clientId));
        form.add(new BasicNameValuePair("resource", uri.getScheme() + "://" + uri.getAuthority()));
        if (StringUtils.isNotBlank(refreshToken)) {
            form.add(new BasicNameValuePair("grant_type", "refresh_token"));
            form.add(new BasicNameValuePair("refresh_token", refreshToken));
        } else {
            form.add(new BasicNameValuePair("grant_type", "client_credentials"));
        }
        if (StringUtils.isNotBlank(clientSecret)) {
            form.add(new BasicNameValuePair("client_secret", clientSecret));
        } else if (StringUtils.isNotBlank(pfx)) {
            form.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
            form.add(new BasicNameValuePair("client_assertion", clientAssertion(tokenUrl, clientId, pfx, pfxPassword)));
        }
        HttpHost proxy = StringUtils.isBlank(proxyHost) ? null : new HttpHost(proxyHost, proxyPort, "http");
        try (CloseableHttpClient client = HttpClients.custom().setProxy(proxy).build()) {
            HttpPost request = new HttpPost(tokenUrl);
            request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = client.execute(request)) {
                String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                Map<?, ?> answer = new Gson().fromJson(body, Map.class);
                if (response.getStatusLine().getStatusCode() != 200 || answer.get("access_token") == null) {
                    throw new Exception("No token from " + tokenUrl + ": " + response.getStatusLine() + " " + body);
                }
                if (refreshTokenFile != null && answer.get("refresh_token") != null) {
                    FileUtils.writeStringToFile(refreshTokenFile, (String) answer.get("refresh_token"), StandardCharsets.UTF_8);
                }
                long expiresOn = answer.get("expires_on") != null ? Long.parseLong(String.valueOf(answer.get("expires_on")))
                    : Instant.now().getEpochSecond() + (long) Double.parseDouble(String.valueOf(answer.get("expires_in")));
                return new BearerToken((String) answer.get("access_token"),
                    ZonedDateTime.ofInstant(Instant.ofEpochSecond(expiresOn), ZoneOffset.UTC));
            }
        }
    }

    /**
     * A JWT naming the app, for the token endpoint, signed (RS256) with the certificate's key and
     * carrying the certificate's SHA-1 thumbprint.
     */
    private static String clientAssertion(String tokenUrl, String clientId, String pfx, String pfxPassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = pfxPassword == null ? new char[0] : pfxPassword.toCharArray();
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(pfx)), password);
        String alias = keyStore.aliases().nextElement();
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String thumbprint = base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(keyStore.getCertificate(alias).getEncoded()));
        long now = Instant.now().getEpochSecond();
        Gson gson = new Gson();
        String content = base64.encodeToString(gson.toJson(Map.of("alg", "RS256", "typ", "JWT", "x5t", thumbprint)).getBytes(StandardCharsets.UTF_8))
            + "." + base64.encodeToString(gson.toJson(Map.of("aud", tokenUrl, "iss", clientId, "sub", clientId,
            "jti", UUID.randomUUID().toString(), "nbf", now, "exp", now + 600)).getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) keyStore.getKey(alias, password));
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + base64.encodeToString(signature.sign());
    }
}
