/*
 * Sends HTTP GET, POST and HEAD requests to SharePoint through one pooled Apache HttpClient and a
 * Retryer, checking each response for a 2xx status and counting outcomes in the export stats. A
 * caller gets a Request from request(), chains the with* setters, then calls one executing method;
 * the typed get and post read and close the body, while the other methods hand back an open
 * response the caller must close. Cookies live in a static per-thread store, so requests made on
 * the same thread share them across all instances. A non-2xx status ends in a SharepointException,
 * after a sleep when a 429 carries Retry-After. The static buildSharepointClient configures
 * authentication, proxy, pool and timeouts and passes the built client to
 * DefaultSharepointClientFactory.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.underscore.U;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SharepointClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.factory.DefaultSharepointClientFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.helper.CustomRedirectStrategy;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.IgnoredCookieStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExportStats;
import com.ixsadex.fusion.connector.plugins.sharepoint.retryer.SharepointFailsafeRetryer;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointHttpClient {

    private final static Logger logger = LoggerFactory.getLogger(SharepointHttpClient.class);
    /**
     * One shared Jackson mapper turns JSON bodies into the requested class in get(Class) and
     * post(HttpEntity, Class).
     */
    private final static ObjectMapper OM = new ObjectMapper();

    // CLIENT STUFF
    private final CloseableHttpClient client;
    /**
     * Debug setting from the config; a value of 0 or less turns the simulated 429 errors off, and
     * a value such as 5 makes the 5th, 10th, 15th checked response fail.
     */
    private final int simulate429ErrorsEveryNRequests;
    /**
     * Counter shared by every Request of this instance; it is only incremented under the lock in
     * nextSimulationIdx, and only while simulation is on.
     */
    private int simulate429ErrorsEveryNRequestsIdx = 0;
    private final Retryer retryer;
    // Cache cookies
    private final static ThreadLocal<BasicCookieStore> basicCookieStore = new ThreadLocal<>();
    /**
     * Receives the per-request, per-status and rate-limit counters written by okResponse,
     * handleError and handle429Error.
     */
    private final SharepointExportStats exportStats;

    @Inject
    public SharepointHttpClient(CloseableHttpClient client, Retryer retryer, SharepointConfig config, SharepointExportStats exportStats) {
        this.client = client;
        this.retryer = retryer;
        // Read once here, so changing the debug setting later has no effect on this instance.
        this.simulate429ErrorsEveryNRequests = config.properties().debug().simulate429ErrorsEveryNRequests();
        this.simulate429ErrorsEveryNRequestsIdx = 0;
        this.exportStats = exportStats;
    }

    /**
     * Per-URL builder; each executing method builds a new request object from the current fields,
     * so the same Request can be executed more than once.
     */
    public class Request {
        private final String url;
        private final List<String> accepts;
        private final Map<String, String> headers;
        private final boolean clearCookiesEachHttpCall;
        /**
         * Passed as the second argument to SharepointUtil.encodePath by every executing method.
         */
        private boolean encodeUrlBeforeExecute = true;

        public Request(String url, boolean clearCookiesEachHttpCall) {
            // The cookie store is static and thread-local, so it is created here on first use by a
            // thread and then shared by every later Request on that thread.
            if (basicCookieStore.get() == null) {
                basicCookieStore.set(new BasicCookieStore());
            }
            this.url = url;
            this.accepts = Lists.newArrayList();
            this.headers = Maps.newHashMap();
            this.clearCookiesEachHttpCall = clearCookiesEachHttpCall;
        }

        public Request withEncodeUrlBeforeExecute(boolean encodeUrlBeforeExecute) {
            this.encodeUrlBeforeExecute = encodeUrlBeforeExecute;
            return this;
        }

        /**
         * Each call adds one more Accept header in call order; repeated values are sent
         * repeatedly.
         */
        public Request withAccept(String accept) {
            this.accepts.add(accept);
            return this;
        }

        /**
         * The value is turned into text with String.valueOf, so null is sent as "null"; a second
         * call with the same name replaces the first value.
         */
        public Request withHeader(String name, Object value) {
            headers.put(name, String.valueOf(value));
            return this;
        }

        /**
         * Same conversion and overwrite rule as withHeader; a null map fails with
         * NullPointerException.
         */
        public Request withHeaders(Map<String, Object> additionalHeaders) {
            additionalHeaders.entrySet().stream().forEach((e) -> {
                headers.put(e.getKey(), String.valueOf(e.getValue()));
            });
            return this;
        }

        /**
         * Cookies go into the calling thread's shared store, so they stay there for later Requests
         * on that thread until a clearing request empties it.
         */
        public Request withCookies(List<BasicClientCookie> cookies) {
            // Add them to the cached cookie store
            if (cookies != null) {
                basicCookieStore.get().addCookies(cookies.toArray(new BasicClientCookie[0]));
            }
            return this;
        }

        /**
         * The response is closed before this returns, which is why InputStream is refused: the
         * stream would already be unusable.
         */
        public <T> T get(Class<T> clazz) throws SharepointException {
            if (clazz.equals(InputStream.class)) {
                throw new SharepointRuntimeException("Cannot get InputStreams using this method. Use the direct method instead and close both the input stream and response when finished.");
            }
            // Clearing happens once, before the retry loop, so cookies set during a failed attempt
            // are still present for the next attempt.
            if (clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            HttpGet httpGet = new HttpGet(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if (accepts != null) {
                accepts.forEach((accept) -> {
                    httpGet.addHeader("Accept", accept.toString());
                });
            }
            if (headers != null) {
                headers.forEach(httpGet::addHeader);
            }
            return retryer.get(() -> {
                // A fresh context per attempt keeps one attempt's state from leaking into the
                // next.
                HttpContext context = new BasicHttpContext();
                // When the caller set an explicit Cookie header the thread store is left out, so
                // its cached cookies are not sent next to that header; the key check is
                // case-sensitive, so "cookie" does not count.
                if (headers == null || !headers.containsKey("Cookie")) {
                    context.setAttribute(HttpClientContext.COOKIE_STORE, basicCookieStore.get());
                }
                try (CloseableHttpResponse response = client.execute(httpGet, context)) {
                    // handleError ends in an exception in every case, so the null return is not
                    // reached; a simulated 429 inside okResponse also throws from here.
                    if (!okResponse(response)) {
                        handleError(response);
                        return null;
                    }
                    try {
                        Header contentType = response.getFirstHeader("Content-Type");
                        // The Content-Type must match this exact text, including case and spacing;
                        // any other value, or no header, goes to Jackson.
                        if (contentType != null && "application/atom+xml;type=feed;charset=utf-8".equals(contentType.getValue())) {
                            String xmlResponse = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                            // The cast is unchecked: the result is whatever U.fromXml returns,
                            // whatever class was requested.
                            T xmlMapResp = (T) U.fromXml(xmlResponse);
                            return xmlMapResp;
                        }
                        return OM.readValue(response.getEntity().getContent(), clazz);
                    } catch (IOException | UnsupportedOperationException e) {
                        // The exception is rethrown after printing so the retryer still sees the
                        // attempt as failed.
                        e.printStackTrace();
                        throw e;
                    }
                }
            });
        }

        /**
         * Retries by default; the returned response is open and must be closed by the caller.
         */
        public CloseableHttpResponse get() throws SharepointException, IOException {
            return get(true);
        }

        /**
         * With useRetryer false the request is sent once and any failure goes straight to the
         * caller.
         */
        public CloseableHttpResponse get(boolean useRetryer) throws SharepointException, IOException {
            HttpGet httpGet = new HttpGet(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if (clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            if (accepts != null) {
                accepts.forEach((accept) -> {
                    httpGet.addHeader("Accept", accept.toString());
                });
            }
            if (headers != null) {
                headers.forEach(httpGet::addHeader);
            }
            if (useRetryer) {
                return retryer.get(() -> {
                    return doGet(httpGet);
                });
            } else {
                return doGet(httpGet);
            }
        }

        @Nullable
        private CloseableHttpResponse doGet(HttpGet httpGet) throws IOException, SharepointException {
            HttpContext context = new BasicHttpContext();
            if (headers == null || !headers.containsKey("Cookie")) {
                context.setAttribute(HttpClientContext.COOKIE_STORE, basicCookieStore.get());
            }
            CloseableHttpResponse response = client.execute(httpGet, context);
            return okOrClose(response);
        }

        /**
         * Returns the open response together with the calling thread's cookie store, so the caller
         * can read the cookies the request received and must close the response.
         */
        public ResponseWithCookies getWithCookies() {
            HttpGet httpGet = new HttpGet(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if (clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            if (accepts != null) {
                accepts.forEach((accept) -> {
                    httpGet.addHeader("Accept", accept.toString());
                });
            }
            if (headers != null) {
                headers.forEach(httpGet::addHeader);
            }
            // The store is fetched before the retry loop, so the wrapper always points at the
            // calling thread's store.
            BasicCookieStore bcs = basicCookieStore.get();
            return retryer.get(() -> {
                HttpContext context = new BasicHttpContext();
                if (headers == null || !headers.containsKey("Cookie")) {
                    context.setAttribute(HttpClientContext.COOKIE_STORE, basicCookieStore.get());
                }
                ResponseWithCookies response = new ResponseWithCookies(bcs, client.execute(httpGet, context));
                // The return value is not needed: a non-2xx status throws here and the response is
                // closed, while a 2xx response stays open inside the wrapper.
                okOrClose(response.getResponse());
                return response;
            });
        }

        /**
         * Unlike get(Class), the body is always read as JSON, with no XML feed branch; the same
         * entity object is attached to every attempt.
         */
        public <T> T post(HttpEntity entity, Class<T> clazz) throws SharepointException {
            HttpPost httpPost = new HttpPost(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if (clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            if (accepts != null) {
                accepts.forEach((accept) -> {
                    httpPost.addHeader("Accept", accept.toString());
                });
            }
            if (headers != null) {
                headers.forEach(httpPost::addHeader);
            }
            httpPost.setEntity(entity);
            return retryer.get(() -> {
                HttpContext context = new BasicHttpContext();
                if (headers == null || !headers.containsKey("Cookie")) {
                    context.setAttribute(HttpClientContext.COOKIE_STORE, basicCookieStore.get());
                }
                try (CloseableHttpResponse response = client.execute(httpPost, context)) {
                    if (okResponse(response)) {
                        return OM.readValue(response.getEntity().getContent(), clazz);
                    } else {
                        handleError(response);
                        return null;
                    }
                }
            });
        }

        /**
         * Returns the response when its status is 2xx. Otherwise, or when the check throws, the
         * response is closed and the SharepointException is thrown.
         */
        private CloseableHttpResponse okOrClose(CloseableHttpResponse response) throws SharepointException {
            try {
                if (okResponse(response)) {
                    return response;
                }
                handleError(response);
                return null;
            } catch (SharepointException | RuntimeException e) {
                // Closing here frees the connection held by a response that the caller will never
                // receive; RuntimeException is caught too, so unexpected failures also close it.
                IOUtils.closeQuietly(response);
                throw e;
            }
        }

        /**
         * Counts each failed response once under httpRequest, while okResponse counts the
         * successful ones, so httpRequest equals the ok and not-ok counts added together.
         */
        private void handleError(HttpResponse response) throws SharepointException {
            exportStats.inc("httpRequest");
            exportStats.inc("httpRequest_not-ok");
            exportStats.inc("httpStatus_" + response.getStatusLine().getStatusCode());
            // Retry-After is used only with a 429 status and is read as seconds or as an HTTP date,
            // then converted to milliseconds to sleep. Whether or not that sleep happens, a
            // SharepointException is always thrown afterwards.
            if (response.getStatusLine().getStatusCode() == 429 && response.containsHeader("Retry-After")) {
                // Only the first Retry-After header is read.
                long retryAfter = retryAfterMs(response.getFirstHeader("Retry-After").getValue());
                // The sleep runs on the calling thread before the exception, so a retry, if any,
                // starts only after the wait.
                handle429Error(retryAfter);
            }
            throw new SharepointException(response);
        }

        /**
         * Digits are seconds, for example "120" gives 120000 ms; an HTTP date gives the
         * milliseconds left until then, 0 if it is past; anything else that does not parse as a
         * date gives 0, so no sleep.
         */
        private long retryAfterMs(String value) {
            String trimmed = value.trim();
            if (StringUtils.isNumeric(trimmed)) {
                // A digit string too long for a long makes parseLong throw NumberFormatException.
                return Long.parseLong(trimmed) * 1000L;
            }
            Date date = DateUtils.parseDate(trimmed);
            return date == null ? 0L : Math.max(0L, date.getTime() - System.currentTimeMillis());
        }

        /**
         * Locks on the outer instance so concurrent Requests on different threads each get a
         * distinct count.
         */
        private int nextSimulationIdx() {
            synchronized (SharepointHttpClient.this) {
                return ++simulate429ErrorsEveryNRequestsIdx;
            }
        }

        /**
         * The simulation check runs before the status check, so a simulated 429 can fire even on a
         * real 2xx response; only 2xx responses are counted here, the rest in handleError.
         */
        private boolean okResponse(CloseableHttpResponse response) throws SharepointException {
            simulate429ErrorIfDeveloperMode();
            boolean ok = response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() <= 299;
            if (ok) {
                exportStats.inc("httpRequest");
                exportStats.inc("httpRequestOk");
                exportStats.inc("httpStatus_" + response.getStatusLine().getStatusCode());
            }
            return ok;
        }

        private void simulate429ErrorIfDeveloperMode() throws SharepointException {
            // The && stops the counter from moving while simulation is off; with a setting of 3,
            // the 3rd, 6th and 9th calls throw.
            if (simulate429ErrorsEveryNRequests > 0 &&
                    nextSimulationIdx() % simulate429ErrorsEveryNRequests == 0) {
                logger.info("Simulating a 429 error because it is the {}th HTTP request. Total HTTP requests so far: {}",
                            simulate429ErrorsEveryNRequests,
                            simulate429ErrorsEveryNRequestsIdx);
                // create 429 resp
                BasicHttpResponse resp = new BasicHttpResponse(
                        new BasicStatusLine(
                                new ProtocolVersion("http",
                                                    1,
                                                    1), 429, "too many requests"));
                // The simulated wait of 250 goes through handle429Error, which makes the
                // thread sleep 250 ms before the exception is thrown.
                handle429Error(250);
                // The fake response has no Retry-After header, so handleError does not sleep a
                // second time; it throws a SharepointException built from the fake response, and
                // the real response is closed by the caller's try block or by okOrClose.
                handleError(resp);
            }
        }

        /**
         * Returns the open 2xx response, which the caller must close; a null entity sends a
         * request with no body.
         */
        public CloseableHttpResponse post(HttpEntity entity) {
            HttpPost httpPost = new HttpPost(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if (clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            if (accepts != null) {
                accepts.forEach((accept) -> {
                    httpPost.addHeader("Accept", accept.toString());
                });
            }
            if (headers != null) {
                headers.forEach(httpPost::addHeader);
            }
            if (entity != null) {
                httpPost.setEntity(entity);
            }
            return retryer.get(() -> {
                HttpContext context = new BasicHttpContext();
                if (headers == null || !headers.containsKey("Cookie")) {
                    context.setAttribute(HttpClientContext.COOKIE_STORE, basicCookieStore.get());
                }

                CloseableHttpResponse response = client.execute(httpPost, context);
                return okOrClose(response);
            });
        }

        /**
         * A HEAD response has no body, but it still holds a connection until the caller closes it.
         */
        public CloseableHttpResponse head() {
            HttpHead httpHead = new HttpHead(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if (clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            if (accepts != null) {
                accepts.forEach((accept) -> {
                    httpHead.addHeader("Accept", accept.toString());
                });
            }
            if (headers != null) {
                headers.forEach(httpHead::addHeader);
            }
            return retryer.get(() -> {
                HttpContext context = new BasicHttpContext();
                if (headers == null || !headers.containsKey("Cookie")) {
                    context.setAttribute(HttpClientContext.COOKIE_STORE, basicCookieStore.get());
                }
                CloseableHttpResponse response = client.execute(httpHead, context);
                return okOrClose(response);
            });
        }

        /**
         * Uses the retrying get(); the response is closed on return. An IOException while sending
         * or reading is logged and yields an empty string, while a non-2xx status still throws
         * SharepointException.
         */
        public String getAsString() throws SharepointException {
            try (CloseableHttpResponse resp = get()) {
                return IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                logger.error("Could not get response {} as string", url, e);
                return "";
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("url", url)
                    .add("accepts", accepts)
                    .add("headers", headers)
                    .add("clearCookiesEachHttpCall", clearCookiesEachHttpCall)
                    .add("encodeUrlBeforeExecute", encodeUrlBeforeExecute)
                    .toString();
        }

    }

    /**
     * Both counters are updated before sleeping, so sleptFor429Ms grows by the requested amount
     * even if the sleep is interrupted; an interrupt ends the sleep early and sets the thread's
     * interrupt flag again.
     */
    private void handle429Error(long retryAfter) {
        exportStats.inc("rateLimitError");
        logger.info("Detected a status code 429 rate limiting error from SharePoint Online. Requested that we Retry-After " + retryAfter + " ms. Sleeping that amount before possibly retrying.");
        try {
            exportStats.inc("sleptFor429Ms", retryAfter);
            Thread.sleep(retryAfter);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each call builds a new Request; nothing is sent until one of its executing methods runs.
     */
    public Request request(String url, boolean clearCookiesEachHttpCall) {
        return new Request(url, clearCookiesEachHttpCall);
    }

    /**
     * Builds a new pooled Apache client on each call and returns the SharepointClient made by
     * DefaultSharepointClientFactory from it, a SharepointFailsafeRetryer, the config and the
     * stats.
     */
    public static SharepointClient buildSharepointClient(SharepointConfig config, SharepointExportStats exportStats) {
        // Stays null unless an NTLM user is configured, in which case the builder keeps its own
        // default schemes.
        Registry<AuthSchemeProvider> authSchemeRegistry = null;
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // NTLM and the other listed schemes are turned on only when an NTLM user name is not
        // blank.
        if (config.properties().ntlmProperties() != null && StringUtils.isNotBlank(config.properties().ntlmProperties().user())) {
            authSchemeRegistry =
                    RegistryBuilder.<AuthSchemeProvider>create()
                            .register("ntlm", new NTLMSchemeFactory())
                            .register("Basic", new BasicSchemeFactory())
                            .register("Digest", new DigestSchemeFactory())
                            .register("Negotiate", new SPNegoSchemeFactory())
                            .register("Kerberos", new KerberosSchemeFactory())
                            .build();
            // The workstation argument is null; only user, password and domain come from the
            // config.
            NTCredentials ntCredentials =
                    new NTCredentials(
                            config.properties().ntlmProperties().user(),
                            config.properties().ntlmProperties().password(),
                            null,
                            config.properties().ntlmProperties().domain());
            // AuthScope.ANY applies these credentials to every host and realm; the narrower proxy
            // scope set below is preferred by BasicCredentialsProvider for the proxy's host and
            // port.
            credentialsProvider.setCredentials(AuthScope.ANY, ntCredentials);
        }

        // Verify certificates and hostnames with the platform defaults
        SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
        // Plain sockets serve http URLs and the default TLS factory serves https URLs.
        PoolingHttpClientConnectionManager manager =
                new PoolingHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .register("https", sslsf)
                                .build());
        // The pool settings are floors: a configured maxPerRoute of 200 and maxConnections of 2000
        // give 1000 connections per route and 5000 in total, and larger values are kept.
        manager.setDefaultMaxPerRoute(Math.max(config.properties().connections().maxPerRoute(), 1000));
        manager.setMaxTotal(Math.max(config.properties().connections().maxConnections(), 5 * 1000));

        // This default store is used only when a request's context carries no store, which in
        // Request happens when the caller set a Cookie header.
        CookieStore cookieStore;
        if (config.properties().sharepointOnlineAuthProperties() != null) {
            // With SP Online, cookies in the default cookie store are ignored
            cookieStore = new IgnoredCookieStore();
        } else {
            cookieStore = new BasicCookieStore();
        }
        // Every timeout has a floor: a connectTimeoutMs of 30000 gives a pool wait of 300000 ms
        // and a connect timeout of 30000 ms, and a readTimeoutMs of 60000 gives a socket timeout
        // of 600000 ms.
        HttpClientBuilder builder =
                HttpClients.custom()
                        .setConnectionManager(manager)
                        .setDefaultCookieStore(cookieStore)
                        .setRedirectStrategy(new CustomRedirectStrategy(config.properties().webApplication().webApplicationUrl()))
                        // Limit time per http request
                        .setDefaultRequestConfig(RequestConfig
                                                         .custom()
                                                         // Timeout for obtaining a connection from the pool; at least 5 mins
                                                         .setConnectionRequestTimeout(Math.max(config.properties().connections().connectTimeoutMs(), 5 * 60000))
                                                         // Determines the timeout for establishing a connection with the remote host
                                                         .setConnectTimeout(Math.max(config.properties().connections().connectTimeoutMs(), 10000))
                                                         // Defines the socket timeout (SO_TIMEOUT) in milliseconds, which is the timeout for waiting for data.
                                                         .setSocketTimeout(Math.max(config.properties().connections().readTimeoutMs(), 10 * 60000))
                                                         .build());
        // Custom user agent for SharePoint Online
        if (config.properties().sharepointOnlineAuthProperties() != null && config.properties().sharepointOnlineAuthProperties().userAgent() != null) {
            // The custom user agent is set only when SharePoint Online properties exist and carry
            // a non-null userAgent.
            builder.setUserAgent(config.properties().sharepointOnlineAuthProperties().userAgent());
        }
        if (authSchemeRegistry != null) {
            builder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
        }

        // Proxy
        if (config.properties().proxyProperties() != null && StringUtils.isNotBlank(config.properties().proxyProperties().url())) {
            // If the proxy URL has no port, getPort() returns -1, which AuthScope treats as any
            // port.
            HttpHost proxyHost = HttpHost.create(config.properties().proxyProperties().url());
            builder.setProxy(proxyHost);
            // Proxy authentication
            if (config.properties().proxyProperties() != null &&
                    StringUtils.isNotBlank(config.properties().proxyProperties().username()) &&
                    StringUtils.isNotBlank(config.properties().proxyProperties().password())) {
                credentialsProvider.setCredentials(
                        new AuthScope(proxyHost.getHostName(), proxyHost.getPort()),
                        new UsernamePasswordCredentials(config.properties().proxyProperties().username(),
                                                        config.properties().proxyProperties().password()));
                // Proxy authentication needs both a non-blank user name and a non-blank password.
                builder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
            }
        }
        // Set in every case, even when no credentials were added.
        builder.setDefaultCredentialsProvider(credentialsProvider);

        // Finally, create the http client
        Retryer retryer = new SharepointFailsafeRetryer(config.properties().fetchRetryProperties(), exportStats);
        DefaultSharepointClientFactory defaultSharepointClientFactory = new DefaultSharepointClientFactory(builder.build(), retryer, config, exportStats);
        return defaultSharepointClientFactory.get();
    }

    /**
     * Shuts down the pooled client shared by every Request of this instance; a failure to close is
     * logged, not thrown.
     */
    public void close() {
        try {
            this.client.close();
        } catch (IOException e) {
            logger.error("Could not close http client", e);
        }
    }

    /**
     * Returns the shared client itself, so closing it affects every Request of this instance.
     */
    public CloseableHttpClient getClient() {
        return client;
    }
}
