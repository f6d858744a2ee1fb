/*
 * Obtains SharePoint Online credentials, either as session cookie strings or as BearerToken
 * objects. getAuthCookies uses a remote Selenium browser when a JS auth config is given. Otherwise
 * it may first get a SAML assertion from a federated STS, then wraps that assertion, or the plain
 * username and password, into an XML token request posted to RST2.srf on the login host. It then
 * trades the returned binary security token at the site's idcrl.svc endpoint for the SPOIDCRL
 * cookie. The three getBearerToken overloads run certificate, refresh-token and client-secret
 * flows and wrap their failures in SharePointException. Shared state is a static per-username
 * cache of federation lookups, XML templates loaded once from classpath resources, and a
 * per-instance one-hour cache of browser cookies.
 */
package com.ixsadex.connector.plugins.sharepoint.online;

import com.beust.jcommander.internal.Lists;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.ReadContext;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.http.ResponseWithCookies;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.online.auth.CertificateAuthParams;
import com.ixsadex.connector.plugins.sharepoint.online.auth.ClientSecretParams;
import com.ixsadex.connector.plugins.sharepoint.online.auth.OAuthRefreshTokenParams;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointXMLUtil;
import com.ixsadex.connectors.http.HttpCredential;
import com.ixsadex.connectors.webdriver.WebDriverSmartFormLogin;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.IClientCertificate;
import com.microsoft.aad.msal4j.ITenantProfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DefaultSharepointOnlineAuthenticator implements SharepointOnlineAuthenticator {

    private static final Logger logger = LoggerFactory.getLogger(DefaultSharepointOnlineAuthenticator.class);

    /**
     * Filled with the SAML assertion and the encoded site URL by getStsBinarySecurityTokenRequest;
     * loaded in the static block below and left null if reading the resource throws IOException.
     */
    private static final String STS_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE;
    /**
     * Static, so every instance shares it: maps a login name to its STS URL, and an empty Optional
     * records that the realm lookup reported a non-federated user. Only successful lookups are
     * stored.
     */
    private static final Map<String, Optional<String>> FEDERATED_AUTH = Maps.newConcurrentMap();
    /**
     * Sent as the User-Agent on the IDCRL cookie request in getCookiesFromSharepointUsingToken.
     */
    public static final String USER_AGENT_FOR_IDCRL = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.169 Safari/537.36";
    /**
     * Default Selenium server base for the browser login, taken from the WEB_DRIVER_SERVICE_URL
     * environment variable when non-blank; a non-blank jsAuthSeleniumUrl overrides it per call,
     * and /wd/hub is appended to whichever is used.
     */
    public static final String WEB_DRIVER_SERVICE_URL = StringUtils.defaultIfBlank(System.getenv("WEB_DRIVER_SERVICE_URL"), "http://chrome:4444");

    private final SharepointHttpClient client;
    /**
     * Resolved once at construction for the configured account, not for the username later passed
     * to getAuthCookies; when present, every cookie login goes through the federated STS first.
     */
    private final Optional<String> stsAuthUrl;
    /**
     * Base URL of the ACS metadata lookup in getOauth2Endpoint.
     */
    private final String loginEndpoint;

    /**
     * Cookie header from the browser login, keyed by normalized web application URL; entries
     * expire one hour after being written, so a repeat call within that hour skips launching a
     * browser.
     */
    final Cache<String, String> webDriverCookieCache = CacheBuilder.newBuilder().expireAfterWrite(Duration.ofHours(1)).build();

    static {
        // Read once per class load; on IOException the error is logged and the template stays
        // null.
        String resultTemplate;
        try (InputStream resultIs = DefaultSharepointOnlineAuthenticator.class.getResourceAsStream("/impl/def/auth/sts-binary-token-request-template.xml")) {
            resultTemplate = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize sts binary security request template XML file", io);
            resultTemplate = null;
        }
        STS_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE = resultTemplate;
    }

    /**
     * The login service's host: the system property login.microsoftonline.com when it is set.
     */
    private static String loginHost() {
        return System.getProperty("login.microsoftonline.com", "https://login.microsoftonline.com");
    }

    /**
     * Assignment order matters: getStsAuthUrl reads the client field, so client must be set before
     * stsAuthUrl. Construction can therefore make a network call to GetUserRealm.srf unless the
     * account is empty or already in the shared cache.
     */
    @Inject
    public DefaultSharepointOnlineAuthenticator(SharepointHttpClient client, SharepointConfig config) {
        this.client = client;
        this.stsAuthUrl = getStsAuthUrl(config.properties().sharepointOnlineAuthProperties().account());
        this.loginEndpoint = config.properties().sharepointOnlineAuthProperties().appAuthAzureLoginEndpoint();
    }

    @Override
    public String getAuthCookies(String username, String password, String sharepointUrl,
                                 String proxyHost, Integer proxyPort, String capUserAgent,
                                 String jsAuthConfigJson, String jsAuthLoginUrl, String jsAuthSeleniumUrl) throws Exception {

        // A non-blank JSON form config selects the browser login and bypasses the token exchange
        // entirely.
        if (StringUtils.isNotBlank(jsAuthConfigJson)) {
            return getOffice365CookiesFromWebDriver(jsAuthConfigJson, jsAuthLoginUrl, jsAuthSeleniumUrl,
                    logger.isDebugEnabled(), sharepointUrl, username, password, proxyHost, proxyPort);
        }

        // A federated account first trades the username and password for a SAML assertion at its
        // STS; a null assertion makes getBinarySecurityToken use the template that carries the
        // credentials directly.
        String assertionXmlString = stsAuthUrl.isPresent() ? getSamlAssertionXmlString(username,password) : null;
        String binarySecurityToken = getBinarySecurityToken(assertionXmlString, sharepointUrl, username, password, capUserAgent);
        logger.debug("Got binarySecurityToken from {}", "https://login.microsoftonline.com/RST2.srf");
        // Last step: the binary token is presented to the site's IDCRL endpoint, whose SPOIDCRL
        // cookie string is returned to the caller.
        return getCookiesFromSharepointUsingToken(sharepointUrl, binarySecurityToken);
    }

    public String getOffice365CookiesFromWebDriver(String jsAuthJson, String jsAuthLoginUrl, String jsAuthSeleniumUrl, boolean diagnosticMode,
                                                   String spWebAppUrl, String username, String password,
                                                   String proxyHost, Integer proxyPort) throws IOException {
        // The normalized web application URL is both the cache key and the first page the browser
        // opens; its host is handed to the form login.
        String spWebUrlForSure = SharepointUtil.getWebApplicationUrl(spWebAppUrl);
        String spWebHost = new URL(spWebUrlForSure).getHost();

        // A blank cached value counts as a miss, so an empty cookie string stored earlier triggers
        // a fresh browser login.
        String cookies = webDriverCookieCache.getIfPresent(spWebUrlForSure);
        if (StringUtils.isNotBlank(cookies)) {
            logger.info("Found office 365 web driver cookies for {} from previous run. Re-using them.", spWebUrlForSure);
            return cookies;
        } else {
            logger.info("No office 365 cookies found for {} yet. Fetching them.", spWebUrlForSure);
        }

        BasicCookieStore bcs = new BasicCookieStore();

        // jsAuthJson must be a JSON array of string-to-string objects; each object becomes one
        // smartForm credential, and a parse error propagates as IOException before any browser
        // starts.
        List<Map<String, String>> formParams = new ObjectMapper().readValue(jsAuthJson, new TypeReference<List<Map<String, String>>>() {});
        List<HttpCredential> creds = Lists.newArrayList();
        for (Map<String,String> params : formParams) {
            // Evaluates to 7,200,000 (4 × 1000 × 60 × 60 × 0.5), the ttl stored with each
            // credential.
            Double ttl = 4 * 1000 * 60 * 60 * 0.5d;
            Map<String, String> updatedParams = Maps.newHashMap();
            // The placeholders __USERNAME__, __PASSWORD__ and __SHAREPOINT_WEB_URL__ are
            // substituted in every form value, the URL being the one passed in rather than the
            // normalized one. Example: {"login":"__USERNAME__"} with username user1 becomes
            // {"login":"user1"}.
            for (Map.Entry<String, String> entry : params.entrySet()) updatedParams.put(entry.getKey(), entry.getValue().replace("__USERNAME__", username).replace("__PASSWORD__", password).replace("__SHAREPOINT_WEB_URL__", spWebAppUrl));
            Map<String, Object> form = Maps.newHashMap();
            form.put("params", updatedParams);
            // The form's login page defaults to the given web application URL when jsAuthLoginUrl
            // is null or empty.
            form.put("loginUrl", StringUtils.defaultIfEmpty(jsAuthLoginUrl, spWebAppUrl));
            form.put("id", UUID.randomUUID().toString());
            form.put("ttl", ttl);
            form.put("type", "smartForm");
            creds.add(HttpCredential.getCredential(form));
        }

        // bcs is a new, empty cookie store handed to the form login; the cookies returned by this
        // method are read from the driver instead.
        WebDriverSmartFormLogin webDriverSmartFormLogin = new WebDriverSmartFormLogin(creds, 60_000L, 60L, diagnosticMode, bcs, true, spWebHost);
        ChromeOptions co = new ChromeOptions();
        if (StringUtils.isNotBlank(proxyHost)) {
            // Chrome receives the proxy as a --proxy-server=host:port argument.
            co.addArguments("--proxy-server="+proxyHost+":"+proxyPort);
        }

        // Connect to Selenium Hub.
        URL remoteAddress = new URL(StringUtils.defaultIfBlank(jsAuthSeleniumUrl, WEB_DRIVER_SERVICE_URL)+"/wd/hub");
        logger.info("Initializing the selenium grid remote web driver using {}", remoteAddress);
        // Creating the remote driver opens a browser session on the Selenium server; the finally
        // block below quits it on every path, including a failed login.
        WebDriver driver = new RemoteWebDriver(remoteAddress, co);
        try {
            logger.info("Attempting to log in to the remote driver. First let's make sure we can get to the login page {} in the first place...", spWebUrlForSure);
            // Opening the site first shows the browser can reach it before the form login runs.
            driver.get(spWebUrlForSure);
            logger.info("Good. Driver made it to {}. Now let's log in...", driver.getCurrentUrl());
            webDriverSmartFormLogin.loginIfNeeded(driver);

            StringBuilder res = new StringBuilder();
            // Only FedAuth and rtFa are kept, joined as "FedAuth=…; rtFa=…"; if neither is present
            // the result is an empty string.
            for (Cookie cookie : driver.manage().getCookies()) {
                if ("FedAuth".equals(cookie.getName()) || "rtFa".equals(cookie.getName())) {
                    if (res.length()!=0) res.append("; ");
                    res.append(cookie.getName()).append("=").append(cookie.getValue());
                }
            }
            logger.info("Saved web driver cookies for {} num chars={} in cache for further use. Expires: {}", spWebUrlForSure, res.length(), LocalDateTime.now().plusHours(1));
            // Stored even when empty, but the blank check above means an empty entry is never
            // reused.
            webDriverCookieCache.put(spWebUrlForSure, res.toString());

            return res.toString();
        } finally {
            driver.quit();
        }
    }

    /**
     * Looks up and caches whether a login name is federated; blank names skip the lookup. A failed
     * lookup returns empty without being cached, so the next call retries the network request.
     */
    public Optional<String> getStsAuthUrl(String username) {
        if (StringUtils.isEmpty(username)) {
            return Optional.empty();
        } else if (!FEDERATED_AUTH.containsKey(username)) {
            try {
                Optional<String> optionalFederatedAuthUrl = getStsAuthUrlImpl(client, username);
                FEDERATED_AUTH.put(username, optionalFederatedAuthUrl);
            }catch (Exception e){
                logger.error("Could not get federated auth URL. Assuming it is not federated login.");
                return Optional.empty();
            }
        }
        return FEDERATED_AUTH.get(username);
    }

    /**
     * Fills the STS template's two slots with the SAML assertion XML and the percent-encoded site
     * URL.
     */
    private static String getStsBinarySecurityTokenRequest(String assertionXmlString, String sharepointUrl) {
        return String.format(STS_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE, assertionXmlString, encodeSharepointUrlForSTS(sharepointUrl));
    }

    // Drops the "https://" prefix and percent-encodes reserved characters of the rest.
    static String encodeSharepointUrlForSTS(String sharepointUrl) {
        String postfix = sharepointUrl.substring(8);
        postfix = StringUtils.replace(postfix, "%", "%25");
        postfix = StringUtils.replace(postfix, "&", "%26");
        postfix = StringUtils.replace(postfix, ":", "%3A");
        postfix = StringUtils.replace(postfix, ";", "%3B");
        postfix = StringUtils.replace(postfix, "@", "%40");
        postfix = StringUtils.replace(postfix, "<", "%3C");
        postfix = StringUtils.replace(postfix, ">", "%3E");
        postfix = StringUtils.replace(postfix, "=", "%3D");
        postfix = StringUtils.replace(postfix, "$", "%24");
        postfix = StringUtils.replace(postfix, "#", "%23");
        postfix = StringUtils.replace(postfix, "+", "%2B");
        postfix = StringUtils.replace(postfix, ",", "%2C");
        postfix = StringUtils.replace(postfix, "?", "%3F");
        return String.format("https://%s", postfix);
    }

    /**
     * Body of the non-federated token request, carrying the web application domain, username and
     * password; loaded like the STS template above.
     */
    private static final String MSO_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE;
    static {
        String rstTemplate;
        try (InputStream rstIs = DefaultSharepointOnlineAuthenticator.class.getResourceAsStream("/impl/def/auth/mso-binary-token-request-template.xml")) {
            rstTemplate = IOUtils.toString(rstIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize mso binary security request template XML file", io);
            rstTemplate = null;
        }
        MSO_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE = rstTemplate;
    }

    /**
     * SOAP request used for an ADFS usernamemixed endpoint; filled by getAdfsRstRequest.
     */
    private static final String ADFS_RST_TEMPLATE;
    static {
        String adfsRstTemplate;
        try (InputStream adfsRstIs = DefaultSharepointOnlineAuthenticator.class.getResourceAsStream("/impl/def/auth/adfs-rst-template.xml")) {
            adfsRstTemplate = IOUtils.toString(adfsRstIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize ADFS Rst XML file", io);
            adfsRstTemplate = null;
        }
        ADFS_RST_TEMPLATE = adfsRstTemplate;
    }

    /**
     * SOAP request used for any other federated STS; filled by getPingRstRequest.
     */
    private static final String PING_RST_TEMPLATE;
    static {
        String pingRstTemplate;
        try (InputStream pingRstIs = DefaultSharepointOnlineAuthenticator.class.getResourceAsStream("/impl/def/auth/ping-rst-template.xml")) {
            pingRstTemplate = IOUtils.toString(pingRstIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize Ping Rst XML file", io);
            pingRstTemplate = null;
        }
        PING_RST_TEMPLATE = pingRstTemplate;
    }

    private static String getMsoBinarySecurityTokenRequest(String webappDomain, String username, String password) {
        return String.format(MSO_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE, webappDomain, username, password);
    }

    /**
     * One shared generator; all access goes through the synchronized method below.
     */
    private static final SecureRandom random = new SecureRandom();
    private static synchronized byte[] generatePingFederateIDBytes(int length) {
        byte[] data = new byte[length];
        random.nextBytes(data);
        return data;
    }

    /**
     * Builds a 28-character id: 'i' followed by the Base64 of 20 random bytes, with + and / mapped
     * to _ and padding removed. 20 bytes encode to 28 Base64 characters ending in one '=', so 27
     * remain after the prefix.
     */
    private static String createPingFederateID() {
        byte[] data = generatePingFederateIDBytes(20);
        StringBuilder result = new StringBuilder(29);
        result.append('i');
        byte[] encoded = Base64.encodeBase64(data);
        for (byte current : encoded) {
            switch (current) {
                case (byte) '+':
                case (byte) '/':
                    result.append('_');
                    break;
                case (byte) '=':
                    break;
                default:
                    result.append((char) current);
                    break;
            }
        }
        return result.toString();
    }

    private static String getPingRstRequest(String username, String password) {
        String id1 = createPingFederateID();
        String id2 = createPingFederateID();
        String id3 = createPingFederateID();
        String id4 = createPingFederateID();

        // The validity window runs from five minutes before to five minutes after now, ten minutes
        // in total, written in ISO-8601 UTC by Instant.toString.
        String createdUtc = Instant.now().minusSeconds(300L).toString();
        String expiresUtc = Instant.now().plusSeconds(300L).toString();

        // Argument order must match the template's nine %s slots; id3 is passed twice so the same
        // element id appears at two places in the request.
        return String.format(PING_RST_TEMPLATE, id1, id2, createdUtc, expiresUtc, id3, username, password, id4, id3);
    }

    private static String getAdfsRstRequest(String username, String password, String stsAuthUrl) {
        String uuid = UUID.randomUUID().toString();
        String createdUtc = Instant.now().minusSeconds(300L).toString();
        String expiresUtc = Instant.now().plusSeconds(300L).toString();

        // Six slots in order: endpoint URL, message id, username, password, creation time and
        // expiry time.
        return String.format(ADFS_RST_TEMPLATE, stsAuthUrl, uuid, username, password, createdUtc, expiresUtc);
    }

    /**
     * Posts an XML token request to RST2.srf on the login host and extracts the binary security
     * token. The request uses the STS template when a SAML assertion is given, and the MSO
     * template with the raw credentials otherwise.
     */
    protected String getBinarySecurityToken(String assertionXmlString, String sharepointUrl, String username,
                                                          String password, String capUserAgent) throws Exception {
        String webappDomain = SharepointUtil.getWebApplicationDomain(sharepointUrl);

        String requestSecurityTokenXmlString = assertionXmlString != null
                ? getStsBinarySecurityTokenRequest(assertionXmlString, sharepointUrl)
                : getMsoBinarySecurityTokenRequest(webappDomain, username, password);
        // The request body is logged at debug with every occurrence of the password replaced.
        logger.debug("Sending RequestSecurityToken request to {}. requestSecurityTokenXmlString={}", "https://login.microsoftonline.com/RST2.srf",
                StringUtils.replace(requestSecurityTokenXmlString, password, "Xx-redacted-xX"));

        StringEntity entity = new StringEntity(requestSecurityTokenXmlString, ContentType.TEXT_XML);
        // loginHost() lets the login.microsoftonline.com system property redirect this request to
        // another host.
        final SharepointHttpClient.Request request = client.request(loginHost() + "/RST2.srf", false)
                .withHeader("Content-Type", "text/xml");
        // Only a non-blank CAP user agent sets a User-Agent header on this request.
        if (StringUtils.isNotBlank(capUserAgent)) {
            logger.info("Detected CAP user agent {}. Will set this as a User-Agent header on the {} request.", capUserAgent, "https://login.microsoftonline.com/RST2.srf");
            request.withHeader("User-Agent", capUserAgent);
        }
        CloseableHttpResponse response = request.post(entity);

        // The response is closed in the finally block whether or not a token is found.
        try {
            logger.debug("Received binary security token from MS login endpoint={}, statusLine={}",
                    "https://login.microsoftonline.com/RST2.srf", response.getStatusLine());
            String binarySecTokenRes = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            logger.debug("Attempting to binary security token out of the MS login endpoint response:\n{}", binarySecTokenRes);
            return getBinarySecurityTokenFromResponse(binarySecTokenRes);
        } finally {
            response.close();
        }
    }

    /**
     * The error code is checked on the raw text first, so a credential rejection gives a clear
     * message instead of a missing-element error. Otherwise the first element whose local name is
     * BinarySecurityToken, in any namespace, supplies the trimmed token; if there is none, a
     * SharePointClientException with status 401 and the full response is thrown.
     */
    private String getBinarySecurityTokenFromResponse(String fedAuthTokenResponse) throws Exception {
        if (StringUtils.contains(fedAuthTokenResponse, "AADSTS50126")) {
            throw new Exception("Error validating credentials. Received error code AADSTS50126: Invalid username or password");
        }
        Document document = SharepointXMLUtil.loadDocument(fedAuthTokenResponse);
        Node binarySecTokenNode = SharepointXMLUtil.getNode("//*[local-name() = 'BinarySecurityToken']", document);
        if (binarySecTokenNode == null) {
            throw new SharePointClientException(401, "Could not find BinarySecurityToken element from " + fedAuthTokenResponse);
        }
        return StringUtils.trim(binarySecTokenNode.getTextContent());
    }

    protected String getCookiesFromSharepointUsingToken(String sharepointUrl, String binarySecurityToken) throws Exception{
        // The IDCRL endpoint is built on the normalized web application URL, not on the site URL
        // passed in.
        String idctlEndpoint = String.format("%s/_vti_bin/idcrl.svc/", SharepointUtil.getWebApplicationUrl(sharepointUrl));
        logger.debug("Calling the IDCRL endpoint using curl -v -H 'Authorization: {}' -H 'User-Agent: {}' {}",
                "BPOSIDCRL ***", USER_AGENT_FOR_IDCRL, idctlEndpoint);
        // The token goes in an Authorization header with the BPOSIDCRL scheme; getWithCookies
        // returns both the response and the cookie store it filled.
        ResponseWithCookies requestWithCookies = client.request(idctlEndpoint, false)
                .withHeader("Authorization", String.format("BPOSIDCRL %s", binarySecurityToken))
                .withHeader("User-Agent", USER_AGENT_FOR_IDCRL)
                .getWithCookies();

        String responseText = "";
        try {
            responseText = IOUtils.toString(requestWithCookies.getResponse().getEntity().getContent(), StandardCharsets.UTF_8);
            StringBuilder cookies = new StringBuilder();
            int numCookies = 0;
            // Only SPOIDCRL cookies are kept, joined with ";" and no space; any other cookie the
            // endpoint sets is only logged by name.
            for (org.apache.http.cookie.Cookie cookie : requestWithCookies.getCookieStore().getCookies()) {
                logger.debug("SharePoint cookie found: {}", cookie.getName());
                if (cookie.getName().equals("SPOIDCRL")) {
                    if (cookies.length() > 0) {
                        cookies.append(";");
                    }
                    cookies.append(cookie.getName()).append("=").append(cookie.getValue());
                    numCookies++;
                }
            }
            // A response without an SPOIDCRL cookie counts as failure: status and body are logged
            // at error level and an exception is thrown, which the catch below logs again at debug
            // and rethrows.
            if (numCookies > 0) {
                return cookies.toString();
            } else {
                logger.error("Did not get cookies from sharepoint IDCTL endpoint={}, statusLine={}, responseContent={}",
                        idctlEndpoint, requestWithCookies.getResponse().getStatusLine(), responseText);
                throw new Exception("Could not get auth cookies from sharepoint using binary security token.");
            }
        } catch (Exception ex) {
            // Re-reading the body usually yields nothing once it was consumed above; a failure
            // here is swallowed so that the original exception is the one rethrown.
            responseText = "";
            try {
                responseText = IOUtils.toString(requestWithCookies.getResponse().getEntity().getContent(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // the response body may already be consumed; log without it
            }
            logger.debug("IDCRL endpoint {} response status code: {}, response text: {}", idctlEndpoint,
                    requestWithCookies.getResponse().getStatusLine(), responseText);
            throw ex;
        } finally {
            // Closing in finally releases the response on success and failure alike.
            requestWithCookies.getResponse().close();
        }
    }

    /**
     * Requires stsAuthUrl to be present, which getAuthCookies checks. An STS URL ending in the
     * ADFS usernamemixed path gets the ADFS template with a SOAP 1.2 content type; any other STS
     * gets the Ping template with text/xml.
     */
    protected String getSamlAssertionXmlString(String username, String password) throws Exception {
        // The SOAPAction header value is two double-quote characters, an empty quoted action.
        String soapAction = "\"\"";
        String contentType;
        String template;
        if(stsAuthUrl.get().endsWith("/adfs/services/trust/2005/usernamemixed")){
            contentType = "application/soap+xml; charset=utf-8";
            template = getAdfsRstRequest(username, password, stsAuthUrl.get());
        } else {
            contentType = "text/xml; charset=utf-8";
            template = getPingRstRequest(username, password);
        }

        StringEntity entity = new StringEntity(template, StandardCharsets.UTF_8);
        CloseableHttpResponse response = client.request(stsAuthUrl.get(), false)
                .withHeader("SOAPAction", soapAction)
                .withHeader("Content-Type", contentType)
                .withHeader("Accept", "application/soap+xml, application/dime, multipart/related, text/*")
                .withHeader("Cache-control", "no-cache")
                .withHeader("Pragma", "no-cache")
                .post(entity);
        try {
            String responseStr = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            // The response is logged with the password masked before the assertion is extracted
            // from it.
            logger.debug("RST response from {} statusLine={}, responsePayload={}", stsAuthUrl,
                    response.getStatusLine(), responseStr.replace(password, "***PASSWORD***"));
            return getSamlAssertionFromRSTResponse(responseStr);
        } finally {
            response.close();
        }
    }

    /**
     * Returns the first element whose local name is Assertion, in any namespace, serialized back
     * to text with SharepointXMLUtil.OMIT_XML and trimmed; this string is later placed into the
     * STS binary-token template.
     */
    private String getSamlAssertionFromRSTResponse(String rstResponse)  throws Exception{
        Document document = SharepointXMLUtil.loadDocument(rstResponse);
        Node assertionNode = SharepointXMLUtil.getNode("//*[local-name() = 'Assertion']", document);
        if (assertionNode == null) {
            throw new Exception("Could not find RST element");
        }
        return StringUtils.trim(SharepointXMLUtil.toString(assertionNode, SharepointXMLUtil.OMIT_XML));
    }

    /**
     * Posts xml=1 and the login name as a form to GetUserRealm.srf on the login host and parses
     * the reply; the response is closed whether parsing succeeds or throws.
     */
    protected Optional<String> getStsAuthUrlImpl(SharepointHttpClient client, String username)  throws Exception{
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("xml", "1"));
        form.add(new BasicNameValuePair("login", username));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, Consts.UTF_8);

        CloseableHttpResponse response = client.request(loginHost() + "/GetUserRealm.srf",false).post(entity);
        try {
            logger.debug("Received GetUserRealm.srf from endpoint={}, statusLine={}", "https://login.microsoftonline.com/GetUserRealm.srf",
                    response.getStatusLine());
            String userRealmResponseXml = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            logger.debug("Attempting to parse STSAuthUrl from the MS login endpoint GetUserRealm response {}", userRealmResponseXml);
            return extractSTSAuthURLFromUserRealmResponse(userRealmResponseXml);
        } finally {
            response.close();
        }
    }

    /**
     * IsFederatedNS is read with Boolean.parseBoolean, so any text other than "true" (ignoring
     * case) counts as not federated and gives empty. Only for a federated user is the text of
     * STSAuthURL returned.
     */
    static Optional<String> extractSTSAuthURLFromUserRealmResponse(String userRealmResponseXml) throws IOException, ParserConfigurationException, SAXException, XPathExpressionException {
        // we need to extract the STS URL from the user realm response XML
        Document userRealmResponseDoc = SharepointXMLUtil.loadDocument(userRealmResponseXml);

        boolean isFederatedNS = Boolean.parseBoolean(SharepointXMLUtil.getTextNode("//IsFederatedNS", userRealmResponseDoc));
        return isFederatedNS ? Optional.of(SharepointXMLUtil.getTextNode("//STSAuthURL", userRealmResponseDoc)) : Optional.empty();
    }

    @Override
    public BearerToken getBearerToken(CertificateAuthParams params) throws SharePointException {
        try {
            logger.info("Attempting certificate-based authentication for client: {}", params.clientId());
            
            // Build the authority URL (Azure login endpoint + tenant)
            String authority = String.format("%s/%s/",
                    StringUtils.trim(params.azureLoginEndpoint()),
                    StringUtils.trim(params.tenant()));
            
            // Request access to SharePoint using the default scope
            Set<String> scopes = Collections.singleton(params.sharepointWebApplicationUrl() + "/.default");
            
            // Use MSAL4J to acquire the token
            IAuthenticationResult result = acquireTokenWithCertificate(params, authority, scopes);
            
            logger.info("Successfully received bearer token from Azure AD. Expires: {}", result.expiresOnDate());
            
            // The result's Date is converted through epoch milliseconds into the Instant that
            // BearerToken holds.
            Instant expiresOn = Instant.ofEpochMilli(result.expiresOnDate().getTime());
            return new BearerToken(expiresOn, result.accessToken());
            
        } catch (Exception e) {
            logger.error("Failed to get Bearer token from Azure AD with certificate auth - sharepointOnlineURL={}, tenant={}, clientID={}, azureLoginEndpoint={}",
                    params.sharepointWebApplicationUrl(), params.tenant(), params.clientId(), 
                    params.azureLoginEndpoint(), e);
            throw SharePointException.create(
                    "Certificate-based authentication failed for client: " + params.clientId(), 
                    e);
        }
    }

    /**
     * Refresh-token flow: builds the same authority and scope as the certificate flow, but sends
     * the token request as a plain HTTP form post instead of an MSAL4J call; failures become
     * SharePointException.
     */
    @Override
    public BearerToken getBearerToken(OAuthRefreshTokenParams params) throws SharePointException {
        try {
            logger.info("Attempting delegated refresh token authentication for client: {}", params.clientId());
            
            // Build the authority URL (Azure login endpoint + tenant)
            String authority = String.format("%s/%s/",
                    StringUtils.trim(params.azureLoginEndpoint()),
                    StringUtils.trim(params.tenant()));
            
            // Request access to SharePoint using the default scope
            Set<String> scopes = Collections.singleton(params.sharepointWebApplicationUrl() + "/.default");
            
            // Call the OAuth2 token endpoint with the refresh token
            IAuthenticationResult result = acquireTokenWithRefreshToken(params, authority, scopes);
            
            logger.info("Successfully received bearer token from Azure AD. Expires: {}", result.expiresOnDate());
            
            Instant expiresOn = Instant.ofEpochMilli(result.expiresOnDate().getTime());
            return new BearerToken(expiresOn, result.accessToken());
            
        } catch (Exception e) {
            logger.error("Failed to get Bearer token from Azure AD with refresh token - sharepointOnlineURL={}, tenant={}, clientID={}, azureLoginEndpoint={}",
                    params.sharepointWebApplicationUrl(), params.tenant(), params.clientId(), 
                    params.azureLoginEndpoint(), e);
            throw SharePointException.create(
                    "OAuth refresh token authentication failed for client: " + params.clientId(), 
                    e);
        }
    }

    /**
     * ACS flow: delegates to the realm, metadata and token-endpoint sequence; any exception,
     * including the runtime wrapper used there for I/O errors, is rethrown as SharePointException.
     */
    @Override
    public BearerToken getBearerToken(ClientSecretParams params) throws SharePointException {
        logger.debug("Using ACS authentication (client secret only). DEPRECATION WARNING: " +
                "For SharePoint Online, ACS will stop working on April 2, 2026. " +
                "Migrate to certificate-based authentication.");
        try {
            BearerToken token = getBearerTokenFromClientIdAndSecretOnly(
                    params.sharepointWebApplicationUrl(), 
                    params.clientId(), 
                    params.clientSecret(),
                    params.proxyHost(), 
                    params.proxyPort());
            logger.info("Successfully received bearer token via ACS. Expires: {}", token.getExpiresOnUtc());
            return token;
        } catch (Exception e) {
            logger.error("Failed to get Bearer token via ACS - sharepointURL={}, clientID={}",
                    params.sharepointWebApplicationUrl(), params.clientId(), e);
            throw SharePointException.create(
                    "Client secret (ACS) authentication failed for client: " + params.clientId(), 
                    e);
        }
    }

    private IAuthenticationResult acquireTokenWithCertificate(
            CertificateAuthParams params,
            String authority,
            Set<String> scopes) throws Exception {
        
        logger.debug("Acquiring bearer token using certificate for client: {}", params.clientId());
        
        // Decode the base64-encoded PKCS12 certificate
        byte[] pkcs12Bytes = Base64.decodeBase64(StringUtils.trim(params.pkcs12KeystoreBase64String()));
        InputStream certStream = new ByteArrayInputStream(pkcs12Bytes);
        
        // Create certificate credential
        IClientCertificate certificate = ClientCredentialFactory.createFromCertificate(
                certStream, 
                params.pkcs12KeystorePassword());
        
        // Build the confidential client application
        ConfidentialClientApplication.Builder appBuilder = ConfidentialClientApplication
                .builder(params.clientId(), certificate)
                .authority(authority);
        
        // Configure proxy if provided
        if (StringUtils.isNotBlank(params.proxyHost()) && params.proxyPort() != null) {
            Proxy proxy = new Proxy(
                    Proxy.Type.HTTP,
                    new InetSocketAddress(params.proxyHost(), params.proxyPort()));
            appBuilder.proxy(proxy);
            logger.debug("Configured the HTTP proxy for MSAL4J: {}:{}", params.proxyHost(), params.proxyPort());
        }
        
        ConfidentialClientApplication app = appBuilder.build();
        
        // Acquire the token
        ClientCredentialParameters parameters = ClientCredentialParameters.builder(scopes).build();
        // future.get() blocks the caller until MSAL4J returns a token or fails; a failure surfaces
        // as an ExecutionException, caught in getBearerToken.
        CompletableFuture<IAuthenticationResult> future = app.acquireToken(parameters);
        IAuthenticationResult result = future.get();
        
        logger.debug("Successfully acquired bearer token via certificate. Expires: {}", result.expiresOnDate());
        
        return result;
    }

    /**
     * Acquire token using delegated refresh token approach.
     * This uses OAuth delegated permissions with stored refresh token.
     */
    private IAuthenticationResult acquireTokenWithRefreshToken(
            OAuthRefreshTokenParams params,
            String authority,
            Set<String> scopes) throws Exception {
        
        logger.debug("Acquiring bearer token using refresh token for client: {}", params.clientId());
        
        // Try to read refresh token from file first (has priority)
        String refreshTokenValue = params.refreshTokenFile().exists()
                ? FileUtils.readFileToString(params.refreshTokenFile(), StandardCharsets.UTF_8)
                : null;
        if (StringUtils.isBlank(refreshTokenValue)) {
            logger.warn("Refresh token file is missing or empty, using config value as fallback");
            refreshTokenValue = StringUtils.trim(params.refreshToken());
        }
        
        // Build token endpoint URL
        String tokenEndpoint = authority.endsWith("/") 
                ? authority + "oauth2/v2.0/token" 
                : authority + "/oauth2/v2.0/token";
        
        HttpPost post = new HttpPost(SharepointUtil.encodePath(tokenEndpoint, true));
        
        // Build form parameters
        List<NameValuePair> form = new ArrayList<>();
        // A refresh_token grant: client id, secret and refresh token are trimmed, and the scopes
        // are joined with spaces.
        form.add(new BasicNameValuePair("grant_type", "refresh_token"));
        form.add(new BasicNameValuePair("client_id", StringUtils.trim(params.clientId())));
        form.add(new BasicNameValuePair("client_secret", StringUtils.trim(params.clientSecret())));
        form.add(new BasicNameValuePair("refresh_token", StringUtils.trim(refreshTokenValue)));
        form.add(new BasicNameValuePair("scope", String.join(" ", scopes)));
        
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        
        // Configure proxy if provided
        if (StringUtils.isNotBlank(params.proxyHost()) && params.proxyPort() != null) {
            // The proxy is set per request through RequestConfig, only when host and port are both
            // present.
            post.setConfig(RequestConfig.custom()
                    .setProxy(new HttpHost(params.proxyHost(), params.proxyPort(), "http"))
                    .build());
        }
        
        // Use the existing client from SharepointHttpClient which is already configured
        CloseableHttpClient httpClient = client.getClient();
        // The request runs on the client held by the shared SharepointHttpClient;
        // try-with-resources closes the response on every path.
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            String json = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                // Check if it's an auth error (refresh token expired/invalid) vs server error
                boolean isAuthError = statusCode == 400 || statusCode == 401;
                
                if (isAuthError) {
                    logger.warn("Refresh token expired or invalid - statusCode={}", statusCode);
                    // Delete the expired refresh token file so next run can start fresh
                    FileUtils.deleteQuietly(params.refreshTokenFile());
                } else {
                    logger.error("Server error during token refresh - statusCode={}", statusCode);
                }
                
                throw new IOException("Failed to acquire token - statusCode=" + response.getStatusLine() + ", response=" + json);
            }
            
            DocumentContext jsonPathParser = JsonPath.parse(json);
            
            try {
                String accessToken = jsonPathParser.read("$.access_token");
                // expires_in is a lifetime in seconds relative to now; toString followed by
                // parseLong accepts it whether JsonPath returns a number or a string. Example:
                // 3599 gives an expiry of now plus 3599 seconds.
                Long expiresIn = Long.parseLong(jsonPathParser.read("$.expires_in").toString());
                
                // Microsoft sometimes returns a new refresh token
                String newRefreshToken = extractRefreshTokenFromResponse(jsonPathParser);
                if (StringUtils.isNotBlank(newRefreshToken)) {
                    // Save new refresh token to file
                    FileUtils.writeStringToFile(params.refreshTokenFile(), newRefreshToken, StandardCharsets.UTF_8);
                    logger.info("Saved new refresh token to file");
                }
                
                Instant expiresOn = Instant.now().plusSeconds(expiresIn);
                Date expirationDate = Date.from(expiresOn);
                
                logger.info("Successfully acquired bearer token. Expires: {}", expirationDate);
                
                // Create a simple result object that implements IAuthenticationResult
                // This is needed for compatibility with getBearerToken method signature
                String finalAccessToken = accessToken;
                String finalScopes = String.join(" ", scopes);
                // The hand-built IAuthenticationResult carries only the token, scopes and expiry
                // that getBearerToken reads.
                return getIAuthenticationResultObject(finalAccessToken, finalScopes, expirationDate);
                
            } catch (PathNotFoundException e) {
                logger.error("Could not parse OAuth response. Endpoint={}, Output={}", tokenEndpoint, json);
                throw e;
            }
        }
    }
    
    /**
     * Helper method to extract refresh token from OAuth response.
     * Returns null if extraction fails (not critical for authentication).
     */
    private String extractRefreshTokenFromResponse(DocumentContext jsonPathParser) {
        try {
            // A missing refresh_token field yields null, and the file content is left unchanged.
            return jsonPathParser.read("$.refresh_token");
        } catch (PathNotFoundException e) {
            // Refresh token not in response - this is fine, we'll reuse the existing one
            logger.debug("No new refresh token in response");
            return null;
        }
    }

    /**
     * @return BearerToken the returned object containing the access token for sharepoint online.
     */
    private BearerToken getBearerTokenFromClientIdAndSecretOnly(String sharepointWebApplicationUrl,
                                                                String clientId, 
                                                                String clientSecret, 
                                                                String proxyUrl, 
                                                                Integer proxyPort) {
        logger.debug("DEPRECATION WARNING: Using ACS authentication (client secret ). " +
                "For SharePoint Online, this will stop working on April 2, 2026. " +
                "This method is only retained for SharePoint On-Premises compatibility. " +
                "For SharePoint Online, ensure your configuration uses MSAL4J Client Cert flow.");
        try {
            // Three dependent calls: the realm id from the site's authentication header, then the
            // OAuth2 endpoint from that realm's metadata, then the token itself; each uses the
            // shared HTTP client and the same optional proxy.
            String realmId = getRealmId(sharepointWebApplicationUrl, client.getClient(), proxyUrl, proxyPort);
            String oauth2Endpoint = getOauth2Endpoint(realmId, client.getClient(), proxyUrl, proxyPort);
            return getBearerTokenFromOauth2Endpoint(sharepointWebApplicationUrl, oauth2Endpoint, realmId, clientId, clientSecret,
                    client.getClient(), proxyUrl, proxyPort);
        } catch (IOException e) {
            // Only IOException is wrapped here; runtime exceptions from the steps above pass
            // through unchanged.
            throw new SharepointRuntimeException(e);
        }
    }

    /**
     * Sends a GET to client.svc with an Authorization header holding only the word Bearer, then
     * takes the realm id from the response's WWW-Authenticate header.
     */
    String getRealmId(String sharepointWebApplicationUrl, CloseableHttpClient client, String proxyUrl, Integer proxyPort) throws IOException {
        HttpGet httpGet = new HttpGet(String.format("%s/_vti_bin/client.svc", sharepointWebApplicationUrl));
        if (StringUtils.isNotBlank(proxyUrl) && proxyPort != null) {
            httpGet.setConfig(RequestConfig.custom().setProxy(new HttpHost(proxyUrl, proxyPort, "http")).build());
        }
        httpGet.setHeader("Authorization", "Bearer");
        try (CloseableHttpResponse response = client.execute(httpGet)) {
            String wwwAuthHeader = response.getFirstHeader("WWW-Authenticate").getValue();
            // skip past realm=" to the 36-character realm GUID
            int beginIndex = wwwAuthHeader.indexOf("realm=") + "realm=\"".length();
            return wwwAuthHeader.substring(beginIndex, beginIndex + 36);
        }
    }

    String getOauth2Endpoint(String realmId, CloseableHttpClient client, String proxyUrl, Integer proxyPort) throws IOException {
        // Requests the metadata document for this realm from the configured login endpoint.
        HttpGet httpGet = new HttpGet(String.format("%s/metadata/json/1?realm=%s", loginEndpoint, realmId));
        if (StringUtils.isNotBlank(proxyUrl) && proxyPort != null) {
            httpGet.setConfig(RequestConfig.custom().setProxy(new HttpHost(proxyUrl, proxyPort, "http")).build());
        }
        try (CloseableHttpResponse response = client.execute(httpGet)) {
            String json = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

            ReadContext ctx = JsonPath.parse(json);
            // The JsonPath filter returns the location of every endpoint whose protocol is OAuth2
            // as a list; the first entry is used, and an empty list throws
            // IndexOutOfBoundsException.
            List<String> locations = ctx.read("$.endpoints[?(@.protocol=='OAuth2')].location");
            return locations.get(0);
        }
    }

    /**
     * Client-credentials grant against the realm's OAuth2 endpoint. client_id is clientId@realm,
     * and scope and resource share one value built from a fixed prefix, the site's host and the
     * realm; for host site.example.com and realm R it ends in /site.example.com@R.
     */
    BearerToken getBearerTokenFromOauth2Endpoint(String sharepointWebApplicationUrl, String oauth2Endpoint, String realmId,
                                                 String clientId, String clientSecret, CloseableHttpClient client, String proxyUrl, Integer proxyPort) throws IOException {
        URI uri;
        try {
            // The URL is parsed only to take its host for the scope; a malformed URL is wrapped in
            // SharepointRuntimeException.
            uri = new URI(sharepointWebApplicationUrl);
        } catch (URISyntaxException e) {
            throw new SharepointRuntimeException("SharePoint web application URL is not correct", e);
        }
        HttpPost post = new HttpPost(SharepointUtil.encodePath(oauth2Endpoint, true));

        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "client_credentials"));
        form.add(new BasicNameValuePair("client_id", String.format("%s@%s", clientId, realmId)));
        form.add(new BasicNameValuePair("client_secret", clientSecret));
        form.add(new BasicNameValuePair("scope", String.format("00000003-0000-0ff1-ce00-000000000000/%s@%s", uri.getHost(), realmId)));
        form.add(new BasicNameValuePair("resource", String.format("00000003-0000-0ff1-ce00-000000000000/%s@%s", uri.getHost(), realmId)));

        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        if (StringUtils.isNotBlank(proxyUrl) && proxyPort != null) {
            post.setConfig(RequestConfig.custom().setProxy(new HttpHost(proxyUrl, proxyPort, "http")).build());
        }

        try (CloseableHttpResponse response = client.execute(post)) {
            String json = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

            // Any status other than 200 throws IOException carrying the status line and body.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Failed to get bearer token - statusCode=" + response.getStatusLine() + ", response=" + json);
            }

            DocumentContext jsonPathParser = JsonPath.parse(json);

            try {
                String accessToken = jsonPathParser.read("$.access_token");
                // Unlike expires_in in the refresh flow, expires_on here is an absolute time in
                // epoch seconds, read as a String and converted directly to an Instant.
                Long expiresOn = Long.parseLong(jsonPathParser.read("$.expires_on"));
                return new BearerToken(Instant.ofEpochSecond(expiresOn), accessToken);
            } catch (PathNotFoundException e) {
                logger.error("Could not get the access token from oauth. Endpoint={}, Output={}", oauth2Endpoint, json);
                throw e;
            }
        }
    }

    /**
     * Anonymous adapter over the three given values; idToken, account, tenantProfile and
     * environment return null, so callers can rely only on accessToken, scopes and expiresOnDate.
     */
    @NotNull
    private static IAuthenticationResult getIAuthenticationResultObject(String finalAccessToken, String finalScopes, Date expirationDate) {
        return new IAuthenticationResult() {
            @Override
            public String accessToken() {
                return finalAccessToken;
            }

            public String idToken() {
                return null;
            }

            public IAccount account() {
                return null;
            }

            public ITenantProfile tenantProfile() {
                return null;
            }

            public String environment() {
                return null;
            }

            public String scopes() {
                return finalScopes;
            }

            @Override
            public Date expiresOnDate() {
                return expirationDate;
            }
        };
    }
}
