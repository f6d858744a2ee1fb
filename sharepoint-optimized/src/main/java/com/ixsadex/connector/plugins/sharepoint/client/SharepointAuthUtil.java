/*
 * Builds the HTTP headers that authenticate SharePoint requests. For on-premises it returns only a
 * forms-auth opt-out header. For SharePoint Online it attaches either an Azure AD bearer token
 * (app-only auth) or a sign-in cookie string, each cached in a LoginSessionStore session and
 * reacquired only when the cached value is missing or expired. Bearer tokens come from a
 * certificate, a refresh token or a client secret, tried in that order, with any proxy URL split
 * into host and port. Each failure while getting a token or cookie passes through signInFailure,
 * which classifies it, logs it and restores the interrupt flag.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointSignInException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.online.BearerToken;
import com.ixsadex.connector.plugins.sharepoint.online.BearerTokenError;
import com.ixsadex.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.connector.plugins.sharepoint.online.SharepointOnlineAuthenticator;
import com.ixsadex.connector.plugins.sharepoint.online.auth.CertificateAuthParams;
import com.ixsadex.connector.plugins.sharepoint.online.auth.ClientSecretParams;
import com.ixsadex.connector.plugins.sharepoint.online.auth.OAuthRefreshTokenParams;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own; cached cookies and tokens live in the sessions returned by
 * the injected LoginSessionStore.
 */
public class SharepointAuthUtil {
    private static final Logger logger = LoggerFactory.getLogger(SharepointAuthUtil.class);

    private final SharepointConfig.Properties properties;
    private final SharepointOnlineAuthenticator authenticator;
    private final LoginSessionStore loginSessionStore;
    private final AuthChecker authChecker;

    @Inject
    public SharepointAuthUtil(
            SharepointConfig config,
            SharepointOnlineAuthenticator authenticator,
            LoginSessionStore loginSessionStore, AuthChecker authChecker
    ) {
        this.loginSessionStore = loginSessionStore;
        this.properties = config.properties();
        this.authenticator = authenticator;
        this.authChecker = authChecker;
    }

    /**
     * Chooses headers by the deployment type AuthChecker reports. For SharePoint Online this may
     * sign in over the network and throw a SharepointSignInException when no credential can be
     * obtained.
     */
    public Map<String, Object> getAdditionalHeaders(String sharepointUrl) throws SharePointClientException {
        if (authChecker.isSharepointOnline()) {
            return buildSharepointOnlineHeaders(sharepointUrl);
        } else {
            Map<String, Object> res = Maps.newHashMap();

            // The only header sent for on-premises; SharePoint Online requests get the same value
            // along with their credential header.
            res.put("X-FORMS_BASED_AUTH_ACCEPTED", "f");

            return res;
        }
    }

    /**
     * Always returns an empty list whatever siteUrl is; SharePoint Online cookies are sent in the
     * Cookie header built by buildSharepointOnlineHeaders instead.
     */
    public List<BasicClientCookie> getCookies(String siteUrl) {
        return Collections.emptyList();
    }

    public boolean isClearCookiesEachHttpCall() {
        // Cookies are cleared for SharePoint Online unless JS-based authentication is configured
        if (authChecker.isSharepointOnline() &&
                StringUtils.isBlank(properties.sharepointOnlineAuthProperties().
                        jsAuthConfigJson())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the SPO sign-in cookie string cached for the configured account and web application,
     * signing in again when none is cached or the cached one has expired. A session with no
     * cookies yields timeUntilCookieExpires = -1, which forces the sign-in branch.
     */
    private String getSharepointOnlineCookies(String webApplicationUrl) throws Exception {
        LoginSessionStore.LoginSession loginSession = loginSessionStore.get(
                properties.sharepointOnlineAuthProperties().account(), webApplicationUrl);
        if (loginSession == null) {
            loginSession = new LoginSessionStore.LoginSession();
        }
        // Example: expiry at 1,000,000 ms and now at 999,000 ms leaves 1000 ms, so the cookies are
        // reused; once the clock passes the expiry the value turns negative and a new sign-in
        // runs.
        long timeUntilCookieExpires = loginSession.getCookies() == null ?
                -1
                : loginSession.getExpiresSystemMillis() - System.currentTimeMillis();

        if (timeUntilCookieExpires < 0) { // get new cookie
            logger.info("Obtaining SPO login cookies because {}",
                    loginSession.getCookies() == null ?
                            "this is the first time it has been called from this thread" :
                            "timeUntilCookiesExpires = " + timeUntilCookieExpires
            );
            String proxyHost = null;
            Integer proxyPort = null;
            // Captured before the sign-in call, so the lifetime counts from the start of the
            // sign-in. With sessionExpirationMs 3,600,000 and a 5-second sign-in, the cookies are
            // treated as expired 3,595 s after they arrive.
            long now = System.currentTimeMillis();
            if (properties.proxyProperties() != null && StringUtils.isNotBlank(properties.proxyProperties().url())) {
                // URI.getPort returns -1 when the proxy URL has no explicit port, and that -1 is
                // passed on as the port.
                URI proxy = new URI(properties.proxyProperties().url());
                proxyHost = proxy.getHost();
                proxyPort = proxy.getPort();
            }

            String cookies = authenticator.getAuthCookies(
                    properties.sharepointOnlineAuthProperties().account(),
                    properties.sharepointOnlineAuthProperties().password(),
                    webApplicationUrl,
                    proxyHost,
                    proxyPort,
                    properties.sharepointOnlineAuthProperties().capUserAgent(),
                    properties.sharepointOnlineAuthProperties().jsAuthConfigJson(),
                    properties.sharepointOnlineAuthProperties().jsAuthLoginUrl(),
                    properties.sharepointOnlineAuthProperties().jsAuthSeleniumUrl());
            // Blank results are rejected before anything is stored, so the session never pairs an
            // empty cookie string with a fresh expiry.
            if (StringUtils.isBlank(cookies)) {
                throw new IllegalStateException("The sign-in returned no cookie");
            }
            logger.debug("Got cookies from adfsOffice365Auth login");

            loginSession.setExpiresSystemMillis(now + properties.sharepointOnlineAuthProperties().sessionExpirationMs());
            loginSession.setCookies(cookies);
        } else {
            logger.debug("Re-using SPO login cookies. Time until expiration: {} ms", timeUntilCookieExpires);
        }

        return loginSession.getCookies();
    }

    /**
     * Same caching pattern as the cookie path, but keyed by the app client id instead of the
     * account, and expiry is judged by the token's own isTokenValid rather than a configured
     * lifetime. Failures surface as BearerTokenError or IllegalStateException for
     * buildSharepointOnlineHeaders to classify.
     */
    private String getSharepointOnlineBearerToken(String webApplicationUrl) {
        // Retrieve or create login session for the given web application URL
        LoginSessionStore.LoginSession loginSession = getOrCreateLoginSession(webApplicationUrl);

        // Check if token needs to be fetched or refreshed
        if (isTokenExpired(loginSession)) {
            logTokenAcquisitionReason(loginSession);
            BearerToken bearerToken = fetchNewBearerToken(webApplicationUrl);
            validateAndStoreBearerToken(bearerToken, loginSession);
        } else {
            BearerToken token = loginSession.getBearerToken();
            logger.debug("Re-using SPO bearer token. Expiration: {}",
                    token != null ? DateTimeFormatter.ISO_DATE_TIME.format(token.getExpiresOnUtc()) : "N/A");
        }

        // Non-null here: either the cached token passed isTokenValid or
        // validateAndStoreBearerToken has just stored a non-blank one.
        return loginSession.getBearerToken().getToken();
    }

    /**
     * Retrieves existing login session or creates a new one.
     *
     * @param webApplicationUrl The SharePoint web application URL
     * @return LoginSession instance (never null)
     */
    private LoginSessionStore.LoginSession getOrCreateLoginSession(String webApplicationUrl) {
        // Keyed by client id plus web application URL, so different web applications under one app
        // registration hold separate tokens.
        LoginSessionStore.LoginSession loginSession = loginSessionStore.get(
                properties.sharepointOnlineAuthProperties().appAuthClientId(),
                webApplicationUrl
        );

        if (loginSession == null) {
            loginSession = new LoginSessionStore.LoginSession();
        }

        return loginSession;
    }

    /**
     * Checks if the bearer token needs to be refreshed.
     *
     * @param loginSession The current login session
     * @return true if token needs refresh, false otherwise
     */
    private boolean isTokenExpired(LoginSessionStore.LoginSession loginSession) {
        // A missing token counts as expired, which is how the first call for a session triggers
        // acquisition.
        return loginSession.getBearerToken() == null || !loginSession.getBearerToken().isTokenValid();
    }

    /**
     * Logs the reason why a new token is being acquired.
     *
     * @param loginSession The current login session
     */
    private void logTokenAcquisitionReason(LoginSessionStore.LoginSession loginSession) {
        // Only called when isTokenExpired is true, so a non-null token here is one that failed
        // isTokenValid.
        String reason = loginSession.getBearerToken() == null
                ? "this is the first time it has been called from this thread"
                : "tokenExpires = " + loginSession.getBearerToken().getExpiresOnUtc()
                .format(java.time.format.DateTimeFormatter.ISO_DATE_TIME);

        logger.info("Obtaining Azure AD bearer token because {}", reason);
    }

    /**
     * Fetches a new bearer token using the configured authentication method.
     *
     * @param webApplicationUrl The SharePoint web application URL
     * @return BearerToken instance
     * @throws BearerTokenError if token acquisition fails
     */
    private BearerToken fetchNewBearerToken(String webApplicationUrl) {
        // Every failure, including a malformed proxy URL, is wrapped in BearerTokenError, so
        // getSharepointOnlineBearerToken needs no throws clause.
        try {
            ProxyConfiguration proxyConfig = extractProxyConfiguration();
            SharepointOnlineAuthConfig.Properties spoConfig = properties.sharepointOnlineAuthProperties();

            return acquireBearerTokenWithAuthMethod(webApplicationUrl, spoConfig, proxyConfig);
        } catch (Exception e) {
            throw new BearerTokenError(e);
        }
    }

    /**
     * Extracts proxy configuration from application properties.
     *
     * @return ProxyConfiguration with host and port (may be null if not configured)
     */
    private ProxyConfiguration extractProxyConfiguration() throws URISyntaxException {
        // Returns a holder with null host and port, never null itself, so callers read host and
        // port without a null check.
        if (properties.proxyProperties() != null
                && StringUtils.isNotBlank(properties.proxyProperties().url())) {
            URI proxy = new URI(properties.proxyProperties().url());
            return new ProxyConfiguration(proxy.getHost(), proxy.getPort());
        }
        return new ProxyConfiguration(null, null);
    }

    /**
     * Determines the authentication method and acquires a bearer token accordingly.
     *
     * @param webApplicationUrl The SharePoint web application URL
     * @param spoConfig         SharePoint Online auth configuration
     * @param proxyConfig       Proxy configuration
     * @return BearerToken instance
     */
    private BearerToken acquireBearerTokenWithAuthMethod(
            String webApplicationUrl,
            SharepointOnlineAuthConfig.Properties spoConfig,
            ProxyConfiguration proxyConfig) throws SharePointException, IOException {

        // Method 1: Certificate-based authentication
        if (StringUtils.isNotBlank(spoConfig.appAuthPkcs12KeystoreBase64String())) {
            // A configured keystore wins over everything else; any refresh token or client secret
            // in the same config is then ignored.
            return acquireTokenWithCertificate(webApplicationUrl, spoConfig, proxyConfig);
        }

        // Method 2: Refresh token authentication
        if (StringUtils.isNotBlank(spoConfig.appAuthRefreshToken())) {
            // Checked before the client secret, so configuring both uses the refresh-token flow,
            // which also receives the secret.
            return acquireTokenWithRefreshToken(webApplicationUrl, spoConfig, proxyConfig);
        }

        // Method 3: Client secret authentication
        if (StringUtils.isNotBlank(spoConfig.appAuthClientSecret())) {
            return acquireTokenWithClientSecret(webApplicationUrl, spoConfig, proxyConfig);
        }

        // Reached only when all three credential fields are blank; fetchNewBearerToken wraps this
        // in BearerTokenError.
        throw new IllegalArgumentException(
                "No valid SharePoint Online authentication credentials configured. " +
                        "Provide either: (1) certificate (pkcs12KeystoreBase64String), " +
                        "(2) refresh token (appAuthRefreshToken), or (3) client secret (appAuthClientSecret)."
        );
    }

    /**
     * Acquires bearer token using certificate-based authentication.
     */
    private BearerToken acquireTokenWithCertificate(
            String webApplicationUrl,
            SharepointOnlineAuthConfig.Properties spoConfig,
            ProxyConfiguration proxyConfig) throws SharePointException {

        // Sends the tenant and Azure login endpoint along with the base64 PKCS#12 keystore and its
        // password.
        return authenticator.getBearerToken(
                CertificateAuthParams.builder()
                        .sharepointWebApplicationUrl(webApplicationUrl)
                        .clientId(spoConfig.appAuthClientId())
                        .tenant(spoConfig.appAuthTenant())
                        .azureLoginEndpoint(spoConfig.appAuthAzureLoginEndpoint())
                        .pkcs12KeystoreBase64String(spoConfig.appAuthPkcs12KeystoreBase64String())
                        .pkcs12KeystorePassword(spoConfig.appAuthPkcs12KeystorePassword())
                        .proxyHost(proxyConfig.host)
                        .proxyPort(proxyConfig.port)
                        .build()
        );
    }

    /**
     * Acquires bearer token using refresh token authentication.
     * Note: Sets up temporary refresh token file if needed.
     */
    private BearerToken acquireTokenWithRefreshToken(
            String webApplicationUrl,
            SharepointOnlineAuthConfig.Properties spoConfig,
            ProxyConfiguration proxyConfig) throws SharePointException, IOException {

        // Setup temporary refresh token file
        File refreshTokenFile = new File(
                System.getProperty("java.io.tmpdir"),
                "_lw_spo" + spoConfig.appAuthClientId() + ".dat"
        );

        Path refreshTokenPath = refreshTokenFile.toPath();
        // Checked once for both branches: on file systems without POSIX attributes the file gets
        // default permissions and an existing file's permissions are left alone.
        boolean posix = refreshTokenPath.getFileSystem().supportedFileAttributeViews().contains("posix");
        // A new file is seeded with the configured refresh token; an existing file keeps its
        // contents and only has its permissions tightened.
        if (!refreshTokenFile.exists()) {
            if (posix) {
                // Creating the file with owner-only permissions before writing means the token is
                // never in a file others can read; createFile also throws if the file appeared
                // after the exists() check.
                Files.createFile(refreshTokenPath,
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            FileUtils.writeStringToFile(
                    refreshTokenFile,
                    spoConfig.appAuthRefreshToken(),
                    StandardCharsets.UTF_8
            );
        } else if (posix) {
            // Fails for a link or for a file that another user owns.
            Files.getFileAttributeView(refreshTokenPath, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                    .setPermissions(PosixFilePermissions.fromString("rw-------"));
        }

        // Both the configured refresh token and the file path go to the authenticator.
        return authenticator.getBearerToken(
                OAuthRefreshTokenParams.builder()
                        .sharepointWebApplicationUrl(webApplicationUrl)
                        .clientId(spoConfig.appAuthClientId())
                        .tenant(spoConfig.appAuthTenant())
                        .azureLoginEndpoint(spoConfig.appAuthAzureLoginEndpoint())
                        .clientSecret(spoConfig.appAuthClientSecret())
                        .refreshToken(spoConfig.appAuthRefreshToken())
                        .refreshTokenFile(refreshTokenFile)
                        .proxyHost(proxyConfig.host)
                        .proxyPort(proxyConfig.port)
                        .build()
        );
    }

    /**
     * Acquires bearer token using client secret authentication.
     */
    private BearerToken acquireTokenWithClientSecret(
            String webApplicationUrl,
            SharepointOnlineAuthConfig.Properties spoConfig,
            ProxyConfiguration proxyConfig) throws SharePointException {

        // Unlike the other two flows, no tenant or Azure login endpoint is passed.
        return authenticator.getBearerToken(
                ClientSecretParams.builder()
                        .sharepointWebApplicationUrl(webApplicationUrl)
                        .clientId(spoConfig.appAuthClientId())
                        .clientSecret(spoConfig.appAuthClientSecret())
                        .proxyHost(proxyConfig.host)
                        .proxyPort(proxyConfig.port)
                        .build()
        );
    }

    /**
     * Validates the acquired bearer token and stores it in the login session.
     *
     * @param bearerToken  The acquired bearer token
     * @param loginSession The login session to store the token in
     * @throws IllegalStateException if token is null or blank
     */
    private void validateAndStoreBearerToken(BearerToken bearerToken, LoginSessionStore.LoginSession loginSession) {
        // Rejection happens before setBearerToken, so a failed request leaves the session's
        // previous token in place and the next call tries again.
        if (bearerToken == null || StringUtils.isBlank(bearerToken.getToken())) {
            throw new IllegalStateException("The token request returned no token");
        }

        logger.debug("Got a bearer token from azure AD login");
        loginSession.setBearerToken(bearerToken);
    }

    /**
     * Simple holder for proxy configuration.
     */
    private static class ProxyConfiguration {
        /**
         * Both null when no proxy is configured; port is -1 when the proxy URL omits it.
         */
        final String host;
        final Integer port;

        ProxyConfiguration(String host, Integer port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Reduces the URL to its web application root, so every site under one web application shares
     * one cached token or cookie session. Fixed headers are set first and a single credential
     * header is added last.
     */
    private Map<String, Object> buildSharepointOnlineHeaders(String sharepointUrl) throws SharePointClientException {
        String webAppUrl = SharepointUtil.getWebApplicationUrl(sharepointUrl);
        Map<String, Object> headers = Maps.newHashMap();
        headers.put("User-Agent", properties.sharepointOnlineAuthProperties().userAgent());
        headers.put("Content-Type", "application/json;odata=verbose;charset=utf-8");
        headers.put("X-ClientService-ClientTag", "TAPS (16.0.7813.0)");
        headers.put("X-FORMS_BASED_AUTH_ACCEPTED", "f");

        // AuthChecker picks bearer-token auth or account sign-in cookies; exactly one of
        // Authorization or Cookie is added.
        if (authChecker.isAppOnlyAuth()) {
            String bearerToken;
            try {
                bearerToken = getSharepointOnlineBearerToken(webAppUrl);
            } catch (Exception | LinkageError error) {
                throw signInFailure(
                        SharepointSignInException.Kind.TOKEN_REQUEST,
                        webAppUrl,
                        error);
            }
            headers.put("Authorization", "Bearer " + bearerToken);  // OAuth bearer token
        } else {
            String sharepointOnlineCookies;
            try {
                sharepointOnlineCookies = getSharepointOnlineCookies(webAppUrl);
            } catch (Exception | LinkageError error) {
                // A bare SharePointClientException raised from the cookie acquisition means no security
                // token was obtained, unless it was already classified (SharepointSignInException) or
                // came from the login response.
                boolean noSecurityToken = error instanceof SharePointClientException
                        && !((SharePointClientException) error).isFromResponse()
                        && !(error instanceof SharepointSignInException);
                // Example: an IOException or the IllegalStateException for a blank sign-in result
                // is classified ACCOUNT_SIGN_IN, while a SharePointClientException that is neither
                // from the response nor already a SharepointSignInException becomes
                // NO_SECURITY_TOKEN.
                throw signInFailure(
                        noSecurityToken
                                ? SharepointSignInException.Kind.NO_SECURITY_TOKEN
                                : SharepointSignInException.Kind.ACCOUNT_SIGN_IN,
                        webAppUrl,
                        error);
            }
            // Catches a blank value from any path, including a reused session, and classifies it
            // like a failed sign-in.
            if (StringUtils.isBlank(sharepointOnlineCookies)) {
                throw signInFailure(
                        SharepointSignInException.Kind.ACCOUNT_SIGN_IN,
                        webAppUrl,
                        new IllegalStateException("The sign-in returned no cookie"));
            }
            headers.put("Cookie", sharepointOnlineCookies); // Cookie-based auth
        }

        return headers;
    }

    /**
     * Classifies a failed sign-in operation into a {@link SharepointSignInException}, logs the
     * attempt once, and returns the classified throwable for the caller to throw. Also restores the
     * interrupt flag when the failure was caused by an interruption.
     */
    private static SharepointSignInException signInFailure(SharepointSignInException.Kind kind,
                                                           String webApplicationUrl,
                                                           Throwable original) {
        // Scans every cause in the chain, so an InterruptedException wrapped inside
        // BearerTokenError or another exception still re-sets the flag for code further up the
        // thread.
        if (Throwables.getCausalChain(original).stream()
                .anyMatch(InterruptedException.class::isInstance)) {
            Thread.currentThread().interrupt();
        }
        SharepointSignInException failure = SharepointSignInException.of(kind, webApplicationUrl, original);
        // Logs only the root cause's simple class name, not its message.
        logger.warn("Sign-in to {} failed ({}): {}",
                webApplicationUrl, kind.text(), Throwables.getRootCause(original).getClass().getSimpleName());
        // Returned rather than thrown, so call sites write throw signInFailure(...) and the
        // compiler sees the catch block end there.
        return failure;
    }
}
