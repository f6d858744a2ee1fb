/*
 * Obtains and caches authentication for SharePoint requests and writes it onto outgoing requests.
 * A login method picks one scheme: an Azure AD bearer token when an app client ID is configured,
 * Office 365 login cookies otherwise, or forms-based cookies. It stores the result in a shared
 * LoginSessionStore keyed by user or client ID and URL, and copies it into this instance's fields.
 * The write methods then put the cookie, bearer token and request digest on a header map, an
 * Apache HttpRequest or an async-http-client builder, so a login or setCookies call must come
 * first. Cached credentials are reused until they expire or are no longer valid.
 */
package crawler.common.sharepoint.util;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.ixsadex.connectors.anda.SharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.BearerToken;

import crawler.common.sharepoint.fba.FBAAuthenticator;
import crawler.common.sharepoint.fba.FBACookie;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import io.netty.handler.codec.http.cookie.ClientCookieDecoder;

import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.asynchttpclient.BoundRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointHeaderUtil {

    private static final Logger LOG = LoggerFactory.getLogger(SharepointHeaderUtil.class);

    /**
     * Cookie header value from the last login or setCookies call; for forms-based login it has the
     * form name=value.
     */
    private String cookieStr;

    /**
     * Set only by loginToSharepointOnline when an app client ID is configured; only the async
     * builder overload sends it.
     */
    private String bearerTokenStr;

    /**
     * Request digest, set only by the two-argument setCookies; null means no X-RequestDigest
     * header is written.
     */
    private String digest;

    /**
     * Supplies cookies and a request digest directly, bypassing the login methods and the session
     * cache.
     */
    public void setCookies(String cookiesStr, String digest) {
        this.cookieStr = cookiesStr;
        this.digest = digest;
    }

    /**
     * Leaves any digest from an earlier call in place.
     */
    public void setCookies(String cookiesStr) {
        this.cookieStr = cookiesStr;
    }

    public void writeHeadersToHeaderMap(Map<String, List<String>> headers) {
        // The Cookie entry is always written, even before any cookie string is set; this map
        // overload and the HttpRequest overload never add the bearer token.
        headers.put("Cookie", Arrays.asList(cookieStr));
        if (digest != null) {
            headers.put("X-RequestDigest", Arrays.asList(digest));
        }

    }

    public void writeHeadersToRequest(HttpRequest request) {
        // setHeader replaces an existing Cookie or digest header on the request rather than adding
        // another.
        request.setHeader("Cookie", cookieStr);
        if (digest != null) {
            request.setHeader("X-RequestDigest", digest);
        }
    }

    public void writeHeadersToRequest(BoundRequestBuilder requestBuilder) {
        if (StringUtils.isNotBlank(cookieStr)) {
            // The stored string is parsed with Netty's lax client cookie decoder and added as a
            // cookie object; a blank value adds nothing, as does a blank bearer token below.
            requestBuilder.addCookie(ClientCookieDecoder.LAX.decode(cookieStr));
        }
        if (StringUtils.isNotBlank(bearerTokenStr)) {
            requestBuilder.addHeader("Authorization", "Bearer " + bearerTokenStr);
        }
        if (digest != null) {
            requestBuilder.setHeader("X-RequestDigest", digest);
        }
    }

    /**
     * Returns null when no app client ID is set. Otherwise it returns the cached token for the
     * client ID and web application URL, fetching a new one through the authenticator when none is
     * cached or the cached one reports itself invalid. A newly fetched token is stored in the
     * shared session even when its text is empty, and it is returned as is.
     */
    String getSharepointOnlineBearerToken (SharepointOnlineAuthenticator sharepointOnlineAuthenticator, SharepointPropertiesWrapper sharepointPropertiesWrapper, String webApplicationUrl) throws ExecutionException, RetryException {
        if (StringUtils.isBlank(sharepointPropertiesWrapper.appAuthClientId)) {
            return null;
        }
        BearerToken bearerToken;
        String sessionStoreKey = sharepointPropertiesWrapper.appAuthClientId;
        // The key is the client ID, not a username, so every caller using the same app
        // registration and web application URL shares one token.
        LoginSessionStore loginSession = LoginSessionStore.getLoginSessionStore(sessionStoreKey, webApplicationUrl);
        if (loginSession.bearerToken == null || !loginSession.bearerToken.isTokenValid()) {
            LOG.info("Obtaining Azure AD bearer token because {}", (loginSession.bearerToken == null) ? "this is the first time it has been called from this thread" : "tokenExpires = " + loginSession.bearerToken.getExpiresOnUtc().format(DateTimeFormatter.ISO_DATE_TIME));
            HttpHost proxy;
            if (StringUtils.isNotBlank(sharepointPropertiesWrapper.proxyHost)) {
                proxy = new HttpHost(sharepointPropertiesWrapper.proxyHost, sharepointPropertiesWrapper.proxyPort, "http");
            } else {
                proxy = null;
            }

            File refreshTokenFile = null;
            if (StringUtils.isNotBlank(sharepointPropertiesWrapper.appAuthRefreshToken)) {
                // The refresh token is kept in the system temp directory under a name built from
                // the client ID, so there is one file per client ID and it stays there for later
                // calls.
                refreshTokenFile = new File(System.getProperty("java.io.tmpdir"), "_lw_spo" + sharepointPropertiesWrapper.appAuthClientId + ".dat");
                // An existing file is not rewritten, so its stored token is kept even if the
                // configured refresh token differs; only its permissions are reset.
                if (!refreshTokenFile.exists()){
                    try {
                        refreshTokenFile.createNewFile();
                        // Permissions are narrowed while the new file is still empty, before the
                        // token is written into it.
                        restrictToOwner(refreshTokenFile);
                        FileUtils.writeStringToFile(refreshTokenFile, sharepointPropertiesWrapper.appAuthRefreshToken, "UTF-8");
                    } catch (IOException e) {
                        // A failed write is only logged; the same File is still passed to the
                        // authenticator below.
                        LOG.error("Could not write refresh token to temp dir " + refreshTokenFile.getAbsolutePath());
                    }
                } else {
                    restrictToOwner(refreshTokenFile);
                }
            }

            // Copied into an effectively final local because the lambda below cannot capture the
            // reassigned refreshTokenFile.
            File finalRefreshTokenFile = refreshTokenFile;
            // Built with the shared wait and stop strategies; the listener logs every attempt that
            // threw, with its stack trace, and any successful result after the first attempt.
            final Retryer<BearerToken> retryer =
                    RetryerBuilder.<BearerToken>newBuilder()
                            .withWaitStrategy(SharepointConstants.SHAREPOINT_WAIT_STRATEGY)
                            .withStopStrategy(SharepointConstants.SHAREPOINT_STOP_STRATEGY)
                            .withRetryListener(new RetryListener() {
                                @Override
                                public <V> void onRetry(Attempt<V> attempt) {
                                    if (attempt.hasException()) {
                                        LOG.info("Retryer got exception on retry # {}, wait time so far {} ms: {}",
                                                attempt.getAttemptNumber(),
                                                attempt.getDelaySinceFirstAttempt(),
                                                ExceptionUtils.getFullStackTrace(attempt.getExceptionCause()));
                                    } else if (attempt.hasResult()) {
                                        if (attempt.getAttemptNumber() > 1) {
                                            LOG.info("Retryer got result on retry # {}, wait time so far {} ms.",
                                                    attempt.getAttemptNumber(),
                                                    attempt.getDelaySinceFirstAttempt(),
                                                    attempt.getResult());
                                        }
                                    }
                                }
                            })
                            .build();

            // Passes every app-auth setting plus the proxy host and port; failures leave through
            // the ExecutionException or RetryException the method declares.
            bearerToken = retryer.call(() -> sharepointOnlineAuthenticator.getBearerToken(webApplicationUrl,
                    sharepointPropertiesWrapper.appAuthClientId,
                    sharepointPropertiesWrapper.appAuthTenant,
                    sharepointPropertiesWrapper.appAuthAzureLoginEndpoint,
                    sharepointPropertiesWrapper.appAuthPfx,
                    sharepointPropertiesWrapper.appAuthPfxPassword,
                    sharepointPropertiesWrapper.appAuthClientSecret,
                    sharepointPropertiesWrapper.appAuthRefreshToken,
                    finalRefreshTokenFile,
                    sharepointPropertiesWrapper.proxyHost,
                    sharepointPropertiesWrapper.proxyPort));

            // An empty token is only logged, not treated as a failure.
            if (bearerToken.getToken() == null || bearerToken.getToken().isEmpty()) {
                LOG.error("Was not able get bearer token from azure AD login.");
            } else {
                LOG.debug("Got a bearer token from azure AD login.");
            }
            loginSession.bearerToken = bearerToken;
        } else {
            // A valid cached token is reused; diagnostic mode only adds a log line with its
            // expiry.
            if (sharepointPropertiesWrapper.diagnosticMode) {
                LOG.info("Re-using bearer token. Expiration: {}", loginSession.bearerToken.getExpiresOnUtc().format(DateTimeFormatter.ISO_DATE_TIME));
            }
        }
        // The returned string is read from the shared store rather than the local variable, so
        // both branches return the same source.
        return loginSession.bearerToken.getToken();
    }

    /**
     * Logs in to SharePoint online and obtains authentication cookies. Re-use the cookies if they haven't expired.
     *
     * @param sharepointOnlineAuthenticator SPO authenticator to use
     * @param sharepointPropertiesWrapper SPO login props
     * @param sharePointUrlString The URL to SharePoint.
     * @throws ExecutionException
     * @throws RetryException
     */
    public synchronized String getCookiesFromSharePointOnline(SharepointOnlineAuthenticator sharepointOnlineAuthenticator,
                                                              SharepointPropertiesWrapper sharepointPropertiesWrapper,
                                                              String sharePointUrlString) throws ExecutionException, RetryException {
        // app auth with a client ID uses a bearer token instead of cookies
        if (StringUtils.isNotBlank(sharepointPropertiesWrapper.appAuthClientId)) {
            // Null marks the bearer-token path; loginToSharepointOnline does not call this method
            // in that case.
            return null;
        }
        // Keyed by username and the full SharePoint URL, so distinct URLs keep separate cookies.
        String sessionStoreKey = sharepointPropertiesWrapper.username;
        LoginSessionStore sessionStore = LoginSessionStore.getLoginSessionStore(sessionStoreKey, sharePointUrlString);
        // A value of -1 forces a login when nothing is cached; otherwise this is the remaining
        // time, e.g. an expiry at 1,060,000 with now at 1,000,000 gives 60,000 ms, so the cookies
        // are reused.
        long timeUntilCookieExpires = (sessionStore.cookies == null) ? -1 : sessionStore.expiresSystemMillis - System.currentTimeMillis();
        if (timeUntilCookieExpires < 0) {
            LOG.info("Obtaining SPO login cookies because {}", (sessionStore.cookies == null) ? "this is the first time it has been called" : "timeUntilCookiesExpires = " + timeUntilCookieExpires);
            HttpHost proxy;
            if (StringUtils.isNotBlank(sharepointPropertiesWrapper.proxyHost)) {
                // The proxy reaches the authenticator as an HttpHost with the http scheme.
                proxy = new HttpHost(sharepointPropertiesWrapper.proxyHost, sharepointPropertiesWrapper.proxyPort, "http");
            } else {
                proxy = null;
            }

            final Retryer<String> retryer =
                    RetryerBuilder.<String>newBuilder()
                            .withWaitStrategy(SharepointConstants.SHAREPOINT_WAIT_STRATEGY)
                            .withStopStrategy(SharepointConstants.SHAREPOINT_STOP_STRATEGY)
                            .withRetryListener(new RetryListener() {
                                @Override
                                public <V> void onRetry(Attempt<V> attempt) {
                                    if (attempt.hasException()) {
                                        LOG.info("Retryer got exception on retry # {}, wait time so far {} ms: {}",
                                                attempt.getAttemptNumber(),
                                                attempt.getDelaySinceFirstAttempt(),
                                                ExceptionUtils.getFullStackTrace(attempt.getExceptionCause()));
                                    } else if (attempt.hasResult()) {
                                        if (attempt.getAttemptNumber() > 1) {
                                            LOG.info("Retryer got result on retry # {}, wait time so far {} ms.",
                                                    attempt.getAttemptNumber(),
                                                    attempt.getDelaySinceFirstAttempt(),
                                                    attempt.getResult());
                                        }
                                    }
                                }
                            })
                            .build();

            // Uses the same retry setup as the bearer-token path; diagnostic mode is forwarded to
            // the authenticator.
            String cookies = retryer.call(() -> sharepointOnlineAuthenticator.getAuthCookies(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.password, sharePointUrlString, proxy, sharepointPropertiesWrapper.diagnosticMode));
            if (cookies == null || cookies.isEmpty()) {
                LOG.error("Was not able from cookies from adfsOffice365Auth login.");
            } else {
                if (sharepointPropertiesWrapper.diagnosticMode) {
                    LOG.info("Got cookies from adfsOffice365Auth login ({} chars)", cookies.length());
                }
                // The expiry comes from the configured refresh rate, not from the cookies
                // themselves; e.g. a rate of 3,600,000 ms means a new login after an hour.
                sessionStore.expiresSystemMillis = System.currentTimeMillis() + sharepointPropertiesWrapper.loginCookieRefreshRateMs;
            }
            // A null or empty result is still stored without advancing the expiry: null forces a
            // new login on the next call, while an empty string is reused until any earlier expiry
            // passes.
            sessionStore.cookies = cookies;

        } else {
            if (sharepointPropertiesWrapper.diagnosticMode) {
                LOG.info("Re-using SPO login cookies. Time until expiration: {} ms", timeUntilCookieExpires);
            }
        }
        return sessionStore.cookies;
    }

    /**
     * Limits read and write access on the file to its owner.
     */
    private static void restrictToOwner(File file) {
        // Clears read access for everyone first, then grants it back to the owner only; write
        // access is handled the same way.
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
    }

    public void loginToSharepointOnline(SharepointOnlineAuthenticator sharepointOnlineAuthenticator, SharepointPropertiesWrapper sharepointPropertiesWrapper, String sharePointUrlString) throws ExecutionException, RetryException {
        // without an app client ID this is plain Office 365, which needs login cookies
        if (StringUtils.isNotBlank(sharepointPropertiesWrapper.appAuthClientId)) {
            // Bearer tokens are cached per web application URL, which SharepointUtil computes from
            // the given URL, not per full URL as the cookies are.
            bearerTokenStr = getSharepointOnlineBearerToken(sharepointOnlineAuthenticator, sharepointPropertiesWrapper, SharepointUtil.getWebApplicationUrl(sharePointUrlString));
        } else {
            // Only the field for the chosen scheme is assigned; the other keeps whatever an
            // earlier call left in it.
            cookieStr = getCookiesFromSharePointOnline(sharepointOnlineAuthenticator, sharepointPropertiesWrapper, sharePointUrlString);
        }
    }

    public void loginToFba(FBAAuthenticator fbaAuthenticator,
                           SharepointPropertiesWrapper sharepointPropertiesWrapper,
                           String siteCollectionUrl) throws ExecutionException, RetryException {
        // Replaces the cookie string but leaves the bearer token and digest as they were.
        this.cookieStr = getCookiesFromFba(fbaAuthenticator, sharepointPropertiesWrapper, siteCollectionUrl);
    }

    /**
     * Follows the same cache pattern as the Office 365 path, keyed by username and site collection
     * URL, but the expiry comes from the timeout the login service reports.
     */
    private String getCookiesFromFba(FBAAuthenticator fbaAuthenticator,
                                     SharepointPropertiesWrapper sharepointPropertiesWrapper,
                                     String siteCollectionUrl) throws ExecutionException, RetryException {

        String sessionStoreKey = sharepointPropertiesWrapper.username;

        LoginSessionStore sessionStore = LoginSessionStore.getLoginSessionStore(sessionStoreKey, siteCollectionUrl);
        long timeUntilCookieExpires = sessionStore.cookies == null ? -1 : sessionStore.expiresSystemMillis - System.currentTimeMillis();

        if (timeUntilCookieExpires < 0) {

            LOG.info("Obtaining FBA login cookie because {}", (sessionStore.cookies == null) ?
                    "this is the first time it has been called" : "timeUntilCookiesExpires = " + timeUntilCookieExpires);

            final Retryer<FBACookie> retryer =
                    RetryerBuilder.<FBACookie>newBuilder()
                            .withWaitStrategy(SharepointConstants.SHAREPOINT_WAIT_STRATEGY)
                            .withStopStrategy(SharepointConstants.SHAREPOINT_STOP_STRATEGY)
                            .withRetryListener(new RetryListener() {
                                @Override
                                public <V> void onRetry(Attempt<V> attempt) {
                                    if (attempt.hasException()) {
                                        LOG.info("Retryer got exception on retry # {}, wait time so far {} ms: {}",
                                                attempt.getAttemptNumber(),
                                                attempt.getDelaySinceFirstAttempt(),
                                                ExceptionUtils.getFullStackTrace(attempt.getExceptionCause()));
                                    } else if (attempt.hasResult()) {
                                        if (attempt.getAttemptNumber() > 1) {
                                            LOG.info("Retryer got result on retry # {}, wait time so far {} ms.",
                                                    attempt.getAttemptNumber(),
                                                    attempt.getDelaySinceFirstAttempt(),
                                                    attempt.getResult());
                                        }
                                    }
                                }
                            })
                            .build();

            // DefaultFBAAuthenticator reports failures by throwing; a null result is handled below
            // without an exception.
            FBACookie cookie = retryer.call(()
                    -> fbaAuthenticator.getAuthCookies(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.password, siteCollectionUrl));

            if (cookie == null) {
                LOG.error("Was not able from cookie from FBA login.");
            } else {
                if (sharepointPropertiesWrapper.diagnosticMode) {
                    LOG.info("Got the following cookie from FBA login: [{}]", cookie);
                }
                // The expiry is set two seconds before the reported lifetime ends: a timeout of
                // 1800 s expires 1,798,000 ms from now, and a timeout of one second or less is
                // already past, so the next call logs in again.
                sessionStore.expiresSystemMillis = System.currentTimeMillis() + (cookie.getTimeoutSeconds() * 1000) - 2000;
            }
            // stored as a "name=value" cookie header string
            sessionStore.cookies = cookie == null ? null : cookie.getCookieName() + "=" + cookie.getCookieValue();

        } else {
            if (sharepointPropertiesWrapper.diagnosticMode) {
                LOG.info("Re-using FBA login cookie. Time until expiration: {} ms", timeUntilCookieExpires);
            }
        }
        // Null after a login that produced no cookie, and the next call then logs in again.
        return sessionStore.cookies;
    }
}
