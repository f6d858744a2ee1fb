/*
 * Supplies the authentication material that SharePoint requests carry. Its behaviour depends on
 * flags fixed in the constructor. On-premises targets get only the X-FORMS_BASED_AUTH_ACCEPTED
 * header set to f. SharePoint Online targets get either a cookie string from an account/password
 * login or an Azure AD bearer token when an app client id is configured. Both credentials are
 * cached in LoginSession objects from LoginSessionStore and are fetched again only when missing or
 * expired, and bearer-token logins also keep a refresh-token file per client id in the JVM temp
 * directory.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointOnlineAuthConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.BearerToken;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.BearerTokenError;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.net.URI;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointAuthUtil {

    private static final Logger logger = LoggerFactory.getLogger(SharepointAuthUtil.class);

    private final SharepointConfig.Properties properties;
    private final SharepointOnlineAuthenticator authenticator;
    /**
     * True whenever an app client id is set, with or without a keystore; isOAuth additionally
     * requires that no PKCS12 keystore is configured.
     */
    private final boolean isAppOnlyAuth;
    private final LoginSessionStore loginSessionStore;

    private final boolean isSharepointOnline;


    /**
     * Both mode flags are derived once here; sharepointOnlineAuthProperties() is dereferenced even
     * for on-premises targets, so config must always supply it.
     */
    @Inject
    public SharepointAuthUtil(
            SharepointConfig config,
            SharepointOnlineAuthenticator authenticator,
            LoginSessionStore loginSessionStore) {
        this.loginSessionStore = loginSessionStore;
        this.properties = config.properties();
        this.authenticator = authenticator;
        this.isSharepointOnline = SharepointUtil.isSharepointOnline(config.properties().sharepointOnlineAuthProperties());
        this.isAppOnlyAuth = StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId());
    }

    /**
     * Online targets go through buildSharepointOnlineHeaders, which may perform a login;
     * on-premises targets get a new mutable map holding a single header.
     */
    public Map<String, Object> getAdditionalHeaders(final String sharepointUrl) {
        if(isSharepointOnline) {
            return buildSharepointOnlineHeaders(sharepointUrl);
        } else {
            final Map<String, Object> res = Maps.newHashMap();
            res.put("X-FORMS_BASED_AUTH_ACCEPTED", "f");
            return res;
        }
    }

    /**
     * The result is empty unless the target is Online, uses account login rather than app-only
     * auth and has no jsAuthConfigJson; a failed login also yields an empty list.
     */
    public List<BasicClientCookie> getCookies(final String siteUrl) {
        return buildSharepointOnlineCookies(siteUrl);
    }

    /**
     * True exactly for Online targets without jsAuthConfigJson, matching the jsAuthConfigJson
     * condition under which buildSharepointOnlineCookies produces cookies.
     */
    public boolean isClearCookiesEachHttpCall() {
        return isSharepointOnline && StringUtils.isBlank(properties.sharepointOnlineAuthProperties().jsAuthConfigJson());
    }

    public boolean isNtlm() {
        return !isSharepointOnline && properties.ntlmProperties() != null;
    }

    public boolean isOAuth() {
        return StringUtils.isNotBlank(properties.sharepointOnlineAuthProperties().appAuthClientId()) && StringUtils.isBlank(properties.sharepointOnlineAuthProperties().appAuthPkcs12KeystoreBase64String());
    }

    private String getSharepointOnlineCookies(String webApplicationUrl) throws Exception {
        // The session is keyed by account and URL, so each web application gets its own cookie
        // cache.
        LoginSessionStore.LoginSession loginSession = loginSessionStore.get(properties.sharepointOnlineAuthProperties().account(), webApplicationUrl);

        // No cookies yields -1 and forces a login. Otherwise the remaining time is expiry minus
        // now: with expiry 10000 and now 9000 that gives 1000 ms and reuse, while now 10001 gives
        // -1 and a new login; exactly 0 still counts as valid.
        long timeUntilCookieExpires = (loginSession.getCookies() == null) ? -1 : (loginSession.getExpiresSystemMillis() - System.currentTimeMillis());
        if (timeUntilCookieExpires < 0) {
            logger.info("Obtaining SPO login cookies because {}", (loginSession.getCookies() == null) ?
                    "this is the first time it has been called from this thread" :
                    "timeUntilCookiesExpires = " + timeUntilCookieExpires);

            String proxyHost = null;
            Integer proxyPort = null;
            // Captured before the login call, so the expiry is measured from when the login
            // started, not when it finished.
            final long now = System.currentTimeMillis();
            // URI.getPort returns -1 when the proxy URL has no explicit port, and that -1 is
            // passed on unchanged.
            if (properties.proxyProperties() != null && StringUtils.isNotBlank(properties.proxyProperties().url())) {
                URI proxy = new URI(properties.proxyProperties().url());
                proxyHost = proxy.getHost();
                proxyPort = proxy.getPort();
            }
            final String cookies = authenticator.getAuthCookies(
                    properties.sharepointOnlineAuthProperties().account(),
                    properties.sharepointOnlineAuthProperties().password(),
                    webApplicationUrl,
                    proxyHost, proxyPort,
                    properties.sharepointOnlineAuthProperties().capUserAgent(),
                    properties.sharepointOnlineAuthProperties().jsAuthConfigJson(),
                    properties.sharepointOnlineAuthProperties().jsAuthLoginUrl(),
                    properties.sharepointOnlineAuthProperties().jsAuthSeleniumUrl()
            );

            // Only a non-empty result moves the expiry forward. An empty or null result is still
            // stored, and a null one makes the next call try again at once.
            if (cookies != null && !cookies.isEmpty()) {
                logger.debug("Got cookies from adfsOffice365Auth login.");
                loginSession.setExpiresSystemMillis(now + properties.sharepointOnlineAuthProperties().sessionExpirationMs());
            } else {
                logger.error("Was not able from cookies from adfsOffice365Auth login.");
            }
            loginSession.setCookies(cookies);
        } else {
            logger.debug("Re-using SPO login cookies. Time until expiration: {} ms", timeUntilCookieExpires);
        }
        return loginSession.getCookies();
    }

    private String getSharepointOnlineBearerToken(String webApplicationUrl) {
        // Keyed by client id instead of account, so app-only and account sessions for the same URL
        // are separate entries.
        LoginSessionStore.LoginSession loginSession = loginSessionStore.get(properties.sharepointOnlineAuthProperties().appAuthClientId(), webApplicationUrl);
        if (loginSession.getBearerToken() == null || !loginSession.getBearerToken().isTokenValid()) {
            logger.info("Obtaining Azure AD bearer token because {}",
                    (loginSession.getBearerToken()== null) ?
                            "this is the first time it has been called from this thread" :
                            "tokenExpires = " + loginSession.getBearerToken().getExpiresOnUtc().format(DateTimeFormatter.ISO_DATE_TIME));

            String proxyHost = null;
            Integer proxyPort = null;
            BearerToken bearerToken;
            try {
                if (properties.proxyProperties() != null && StringUtils.isNotBlank(properties.proxyProperties().url())) {
                    URI proxy = new URI(properties.proxyProperties().url());
                    proxyHost = proxy.getHost();
                    proxyPort = proxy.getPort();
                }

                final SharepointOnlineAuthConfig.Properties spoConfig = properties.sharepointOnlineAuthProperties();

                // One file per client id in the JVM temp dir. The configured refresh token only
                // seeds it; an existing file keeps its content.
                final File refreshTokenFile = new File(System.getProperty("java.io.tmpdir"), "_lw_spo" + spoConfig.appAuthClientId() + ".dat");
                final boolean seedRefreshToken = !refreshTokenFile.exists();
                // Runs before the seed write, so a new file is created with owner-only permissions
                // before any token goes into it. On stores without a POSIX view nothing is created
                // here, and the write below creates the file.
                restrictToOwner(refreshTokenFile, seedRefreshToken);
                if (seedRefreshToken) {
                    FileUtils.writeStringToFile(refreshTokenFile, spoConfig.appAuthRefreshToken(), "UTF-8");
                }

                // Receives both the configured refresh token and the file.
                bearerToken = authenticator.getBearerToken(webApplicationUrl,
                        spoConfig.appAuthClientId(), spoConfig.appAuthTenant(), spoConfig.appAuthAzureLoginEndpoint(),
                        spoConfig.appAuthPkcs12KeystoreBase64String(), spoConfig.appAuthPkcs12KeystorePassword(), spoConfig.appAuthClientSecret(),
                        spoConfig.appAuthRefreshToken(), refreshTokenFile,
                        proxyHost, proxyPort);
            } catch (Throwable throwable) {
                // Any failure, including proxy URI parsing and file I/O, is rethrown as
                // BearerTokenError.
                throw new BearerTokenError(throwable);
            }

            // An empty or null token is only logged; it is still cached and returned.
            if (bearerToken.getToken() != null && !bearerToken.getToken().isEmpty()) {
                logger.debug("Got bearer token from azure AD login.");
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
     * Rejects a symbolic link and returns early where the file store has no POSIX attribute view.
     * Otherwise the file ends up rw------- (owner read/write only); with create=true it is made
     * atomically with those permissions and fails if it already exists.
     */
    private static void restrictToOwner(File file, boolean create) throws IOException {
        final Path path = file.toPath();
        if (Files.isSymbolicLink(path)) {
            throw new IOException("Refresh token file is a symbolic link: " + path);
        }
        if (Files.getFileAttributeView(path, PosixFileAttributeView.class) == null) {
            return;
        }
        final Set<PosixFilePermission> ownerOnly = PosixFilePermissions.fromString("rw-------");
        if (create) {
            Files.createFile(path, PosixFilePermissions.asFileAttribute(ownerOnly));
        }
        // Also applied to a file that already existed, whose permissions may have been broader.
        Files.setPosixFilePermissions(path, ownerOnly);
    }

    private List<BasicClientCookie> buildSharepointOnlineCookies(final String sharePointAdminUrl) {
        // Cookies are built only for Online account logins without jsAuthConfigJson; every other
        // mode gets an empty list.
        if(isSharepointOnline && !isAppOnlyAuth && StringUtils.isBlank(properties.sharepointOnlineAuthProperties().jsAuthConfigJson())) {
            try {
                String sharepointOnlineCookies = getSharepointOnlineCookies(sharePointAdminUrl);
                if(sharepointOnlineCookies != null) {
                    List<BasicClientCookie> cookies = Lists.newArrayList();
                    // Each parsed cookie keeps only its name and value, and its attributes are
                    // dropped. A string that HttpCookie.parse rejects throws
                    // IllegalArgumentException, which the catch below turns into an empty list.
                    for(HttpCookie cookie : HttpCookie.parse(sharepointOnlineCookies)) {
                        cookies.add(new BasicClientCookie(cookie.getName(), cookie.getValue()));
                    }
                    return cookies;
                }
            } catch (Exception e) {
                logger.error("Error while processing buildSharepointOnlineCookies with URL [{}]", sharePointAdminUrl, e);
            }
        }
        return Collections.emptyList();
    }

    private Map<String, Object> buildSharepointOnlineHeaders(final String sharepointUrl) {
        final String webAppUrl = SharepointUtil.getWebApplicationUrl(sharepointUrl);
        Map<String, Object> headers = Maps.newHashMap();
        // The headers in this group are set for both credential branches below; only the
        // credential header differs.
        headers.put("User-Agent", properties.sharepointOnlineAuthProperties().userAgent());
        headers.put("Content-Type", "application/json;odata=verbose;charset=utf-8");
        headers.put("X-ClientService-ClientTag", "TAPS (16.0.7813.0)");
        headers.put("X-FORMS_BASED_AUTH_ACCEPTED", "f");

        if(isAppOnlyAuth) {
            try {
                // The token session is keyed by the web application URL derived from
                // sharepointUrl, while the cookie branch passes sharepointUrl unchanged.
                String bearerToken = getSharepointOnlineBearerToken(webAppUrl);
                headers.put("Authorization", "Bearer "+ bearerToken);
            } catch (Exception e) {
                throw new SharepointRuntimeException("Could not get bearer token", e);
            }
        } else {
            String sharepointOnlineCookies;
            try {
                sharepointOnlineCookies = getSharepointOnlineCookies(sharepointUrl);
            } catch (Exception e) {
                throw new SharepointRuntimeException("Could not get cookies", e);
            }

            // A null cookie string leaves out the Cookie header instead of failing.
            if(sharepointOnlineCookies != null) {
                headers.put("Cookie", sharepointOnlineCookies);
            }
        }

        return headers;
    }

}
