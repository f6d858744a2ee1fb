/*
 * Sends GET, POST and HEAD requests through an Apache HttpClient, mostly under the injected
 * Retryer, and turns response bodies into objects with one shared ObjectMapper, or into an XML map
 * for Atom feeds. Callers get a Request from request(url, clearCookies), add Accept values,
 * headers or cookies, then call one verb method. Every verb passes the response to okResponse,
 * which may first inject a simulated 429, and sends any non-2xx response to handleError.
 * handleError closes the response and throws SharePointThrottledException when a 429 or 503
 * carries a positive Retry-After wait, and SharePointClientException otherwise. Cookies live in a
 * per-thread store that every request on that thread shares, unless the request sets its own
 * Cookie header.
 */
package com.ixsadex.connector.plugins.sharepoint.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.underscore.U;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointThrottledException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.connector.component.Retryer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.function.LongSupplier;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
The SharepointHttpClient allows us to call getAsString or get/post and the Object Mapper is used to create a POJO.
 */
public class SharepointHttpClient {

    private static final String ACCEPT = "Accept";
    private static final String COOKIE = "Cookie";
    /**
     * Read from real 429 and 503 responses, and also set on the simulated 429, so both follow the
     * same path in requestedWaitMillis.
     */
    private static final String RETRY_AFTER_HEADER = "Retry-After";

    private static final Logger logger = LoggerFactory.getLogger(SharepointHttpClient.class);

    /**
     * One mapper for every client instance and every thread.
     */
    private final static ObjectMapper OM = new ObjectMapper();

    private final CloseableHttpClient client;
    /**
     * Any value above -1 turns on simulation: each Nth call of okResponse throws a throttled
     * exception instead of checking the real status.
     */
    private final int simulate429ErrorsEveryNRequests;
    /**
     * Counts okResponse calls across every Request of this client. It lives only in memory, so it
     * starts again at zero with each new instance.
     */
    private int simulate429ErrorsEveryNRequestsIdx = 0;
    private final Retryer retryer;

    // Millisecond clock used to resolve an HTTP-date Retry-After header when the response
    // carries no Date header. Replaceable through withClock.
    private LongSupplier clock = System::currentTimeMillis;

    /**
     * Per-thread cookie store used as the {@code http.cookie-store} of every request that
     * does not set its own {@code Cookie} header. Requests created with
     * {@code clearCookiesEachHttpCall} clear it before they execute.
     */
    private static final ThreadLocal<BasicCookieStore> basicCookieStore = new ThreadLocal<>();

    /**
     * The simulation setting is read once here, so a later change to the configuration does not
     * reach this instance.
     */
    @Inject
    public SharepointHttpClient(CloseableHttpClient client, Retryer retryer, SharepointConfig sharepointConfig) {
        this.client = client;
        this.retryer = retryer;
        this.simulate429ErrorsEveryNRequests = sharepointConfig.properties().debug().simulate429ErrorsEveryNRequests();
        this.simulate429ErrorsEveryNRequestsIdx = 0;
    }

    /**
     * Replaces the clock used to resolve a date-form <code>Retry-After</code> header.
     */
    SharepointHttpClient withClock(LongSupplier clock) {
        // Package-private and returns this for chaining. The supplier is read only when a
        // date-form Retry-After arrives without a Date header.
        this.clock = clock;
        return this;
    }

    /**
     * Non-static inner class, so every Request uses the enclosing client's HTTP client, retryer,
     * simulation counter and clock.
     */
    public class Request {

        private final String url;
        /**
         * A list rather than a single value, so several Accept headers can be sent on one request.
         */
        private final List<String> accepts;
        private final Map<String, String> headers;
        private final boolean clearCookiesEachHttpCall;
        /**
         * Passed to SharepointUtil.encodePath by every verb except getNoRetry, which sends the URL
         * as given.
         */
        private boolean encodeUrlBeforeExecute = true;

        public Request(String url, boolean clearCookiesEachHttpCall) {
            // Creating the thread's store here lets every verb call basicCookieStore.get() without
            // a null check, as long as the verb runs on the thread that built the Request.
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

        public Request withAccept(String accept) {
            accepts.add(accept);
            return this;
        }

        public Request withHeader(String key, Object value) {
            // String.valueOf turns a null value into the text "null". A repeated key replaces the
            // earlier value.
            headers.put(key, String.valueOf(value));
            return this;
        }

        public Request withHeaders(Map<String, Object> headers) {
            // Merges into the existing map; keys already present are overwritten.
            headers.entrySet().stream().forEach(e -> this.headers.put(e.getKey(), String.valueOf(e.getValue())));
            return this;
        }

        /**
         * Adds to the thread's shared store, not to this Request alone. If
         * clearCookiesEachHttpCall is true, the verb clears the store before executing, so cookies
         * added here are dropped.
         */
        public Request withCookies(List<BasicClientCookie> cookies) {
            if(cookies != null) {
                basicCookieStore.get().addCookies(cookies.toArray(new BasicClientCookie[]{}));
            }
            return this;
        }

        public <T> T get(Class<T> clazz) throws SharePointClientException {
            // The response is closed by try-with-resources before the caller could read a stream,
            // so streams must come from get(boolean).
            if(clazz.equals(InputStream.class)){
                throw new SharepointRuntimeException("Cannot get InputStreams using this method. Use the direct method instead and close both the input stream and response when finished.");
            }
            if(clearCookiesEachHttpCall) {
                // Cleared once before the retry loop, not on each attempt, so cookies set by a
                // failed attempt are still present on the retry.
                basicCookieStore.get().clear();
            }
            // The request object is built once and reused on every retry attempt.
            final HttpGet httpGet = new HttpGet(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if (accepts != null) {
                accepts.forEach(accept -> httpGet.addHeader(ACCEPT, accept.toString()));
            }
            if (headers != null) {
                headers.forEach(httpGet::addHeader);
            }

            return retryer.get(() -> {
                HttpContext context = new BasicHttpContext();
                // Each attempt gets a fresh context. The thread store is attached only when no
                // explicit Cookie header was set, so an explicit header is sent without the
                // store's cookies.
                if (headers == null || !headers.containsKey(COOKIE)) {
                    context.setAttribute("http.cookie-store", basicCookieStore.get());
                }
                // The response closes on success and on throw, so the body has to be fully read
                // inside this block.
                try (CloseableHttpResponse resp = client.execute(httpGet, context)) {
                    if(!okResponse(resp)){
                        handleError(resp);
                        return null;
                    }
                    try {
                        final Header contentType = resp.getFirstHeader("Content-Type");
                        // The content type must match exactly, including case and spacing. For
                        // example, "application/atom+xml; type=feed; charset=utf-8" with spaces
                        // takes the JSON branch.
                        if(contentType != null && "application/atom+xml;type=feed;charset=utf-8".equals(contentType.getValue())){
                            String xmlResponse = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                            // Unchecked cast: the map is returned whatever clazz asks for, and a
                            // mismatch shows up only where the caller uses the result.
                            final T xmlMapResp = (T) U.fromXml(xmlResponse);
                            return xmlMapResp;
                        } else {
                            return OM.readValue(resp.getEntity().getContent(), clazz);
                        }
                    } catch (IOException | UnsupportedOperationException e) {
                        logger.error("Could not get Content Type from header", e);
                        // Rethrown so the retryer sees the failure instead of receiving a null
                        // result.
                        throw e;
                    }
                }
            });
        }

        // Direct method that lets the caller use the input stream while streaming. The caller must close the response.
        public CloseableHttpResponse get(boolean useRetryer) throws SharePointClientException, IOException {
            // On success the open response is returned and the caller owns it. On a non-2xx status
            // it is closed and an exception is thrown. With useRetryer false there is exactly one
            // attempt.
            final HttpGet httpGet = new HttpGet(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if(clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            if (accepts != null) {
                accepts.forEach(accept -> httpGet.addHeader(ACCEPT, accept.toString()));
            }
            if (headers != null) {
                headers.forEach(httpGet::addHeader);
            }
            CloseableHttpResponse response;
            if(useRetryer) {
                response = retryer.get(() -> doGet(httpGet));
            } else {
                response = doGet(httpGet);
            }
            return response;
        }

        public CloseableHttpResponse getNoRetry() throws SharePointClientException, IOException {
            // Single attempt, and the URL skips SharepointUtil.encodePath even when
            // encodeUrlBeforeExecute is true.
            final HttpGet httpGet = new HttpGet(url);
            if(clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            if (accepts != null) {
                accepts.forEach(accept -> httpGet.addHeader(ACCEPT, accept.toString()));
            }
            if (headers != null) {
                headers.forEach(httpGet::addHeader);
            }
            return doGet(httpGet);
        }

        @Nullable
        private CloseableHttpResponse doGet(HttpGet httpGet) throws IOException, SharePointClientException {
            HttpContext context = new BasicHttpContext();
            if (headers == null || !headers.containsKey(COOKIE)) {
                context.setAttribute("http.cookie-store", basicCookieStore.get());
            }
            // The caller must close the response.
            CloseableHttpResponse resp = client.execute(httpGet, context);
            // okResponse can itself throw the simulated 429, after closing this real response.
            if(okResponse(resp)){
                return resp;
            } else {
                this.handleError(resp);
                // Will never happen, handleError throw exception always
                return null;
            }
        }

        /**
         * Pairs each successful response with the calling thread's cookie store, so the caller can
         * see cookies the server set during the call.
         */
        public ResponseWithCookies getWithCookies() {
            final HttpGet httpGet = new HttpGet(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if(clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            if (accepts != null) {
                accepts.forEach(accept -> httpGet.addHeader(ACCEPT, accept.toString()));
            }
            if (headers != null) {
                headers.forEach(httpGet::addHeader);
            }


            // Captured once before the retry loop, so every attempt's wrapper refers to the same
            // store object.
            final BasicCookieStore bcs = basicCookieStore.get();
            return retryer.get(() -> {
                final HttpContext context = new BasicHttpContext();
                if (headers == null || !headers.containsKey(COOKIE)) {
                    context.setAttribute("http.cookie-store", basicCookieStore.get());
                }
                final ResponseWithCookies response = new ResponseWithCookies(bcs,
                        client.execute(httpGet, context));
                if (okResponse(response.getResponse())) {
                    return response;
                } else {
                    this.handleError(response.getResponse());
                    return null;
                }
            });
        }

        /**
         * Always parses the body as JSON, with no Atom branch as in get(Class). The one entity set
         * below is resent on each retry.
         */
        public <T> T post(HttpEntity entity, Class<T> clazz) throws SharePointClientException {
            final HttpPost httpPost = new HttpPost(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if(clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            if (accepts != null) {
                accepts.forEach(accept -> httpPost.addHeader(ACCEPT, accept.toString()));
            }
            if (headers != null) {
                headers.forEach(httpPost::addHeader);
            }
            httpPost.setEntity(entity);

            return retryer.get(() -> {
                HttpContext context = new BasicHttpContext();
                if (headers == null || !headers.containsKey(COOKIE)) {
                    context.setAttribute("http.cookie-store", basicCookieStore.get());
                }
                try (CloseableHttpResponse resp = client.execute(httpPost, context)) {
                    if (okResponse(resp)) {
                        return OM.readValue(resp.getEntity().getContent(), clazz);
                    } else {
                        handleError(resp);
                        return null;
                    }
                }
            });
        }

        private void handleError(HttpResponse response) throws SharePointClientException {
            // Always ends by throwing. For example, a 503 with Retry-After "120" throws a
            // throttled exception carrying 120000 ms, while "0", a past date or an unreadable
            // value gives 0 and a plain SharePointClientException.
            int status = response.getStatusLine().getStatusCode();
            SharePointClientException toThrow = null;
            // 429 Too Many Requests or 503 Service Unavailable
            if (status == 429 || status == 503) {
                // Called before closeQuietly, so the headers are read while the response is still
                // open.
                long requestedMillis = requestedWaitMillis(status, response);
                if (requestedMillis > 0) {
                    toThrow = new SharePointThrottledException(response, requestedMillis);
                }
            }
            if (toThrow == null) {
                toThrow = new SharePointClientException(response);
            }
            // The caller never receives the response, so close it before throwing.
            closeQuietly(response);
            throw toThrow;
        }

        /**
         * Returns how long the server asked to wait, or <code>0</code> when it did not.
         *
         * <p>A header this code cannot read is logged and otherwise ignored.
         */
        private long requestedWaitMillis(int status, HttpResponse response) {
            // Only the first Retry-After header is used.
            Header retryAfter = response.getFirstHeader(RETRY_AFTER_HEADER);
            if (retryAfter == null) {
                return 0;
            }
            // The server's Date header anchors a date-form Retry-After to the server's clock. The
            // local clock is only the fallback when this header is missing.
            Header responseDate = response.getFirstHeader("Date");
            OptionalLong wait = RetryAfter.toDelayMillis(retryAfter.getValue(),
                    responseDate == null ? null : responseDate.getValue(),
                    clock.getAsLong());
            if (!wait.isPresent()) {
                // Logs the header's length rather than its text, so the raw value never reaches
                // the log.
                logger.info("Status code {} came with a Retry-After header that cannot be read ({} characters); not using it.",
                        status,
                        retryAfter.getValue() == null ? 0 : retryAfter.getValue().length());
                return 0;
            }
            return wait.getAsLong();
        }

        private void closeQuietly(HttpResponse response) {
            // A BasicHttpResponse, such as the simulated one, is not Closeable, so nothing is done
            // for it.
            if (response instanceof Closeable) {
                try {
                    ((Closeable) response).close();
                } catch (IOException | RuntimeException e) {
                    // Only the exception class name is logged, at debug level, and the original
                    // exception is then thrown as usual.
                    logger.debug("Could not close a response that is not 2xx: {}", e.getClass().getName());
                }
            }
        }

        private boolean okResponse(CloseableHttpResponse resp) throws SharePointClientException {
            try {
                // The simulation runs before the status check, so even a real 2xx response can be
                // replaced by a simulated 429. In that case the real response is closed first.
                simulate429ErrorIfDeveloperMode();
            } catch (SharePointClientException e) {
                closeQuietly(resp);
                throw e;
            }
            // Accepts 200 through 299 inclusive. A 3xx that the HTTP client did not follow counts
            // as an error.
            return resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() <= 299;
        }

        /*
        Simulate every N requests does not work between restarts
         */
        private void simulate429ErrorIfDeveloperMode() throws SharePointClientException {
            if(simulate429ErrorsEveryNRequests > -1){
                simulate429ErrorsEveryNRequestsIdx++;
                // For example, with N = 3 the first and second calls pass, the third throws, and
                // the sixth throws again.
                if(simulate429ErrorsEveryNRequestsIdx % simulate429ErrorsEveryNRequests == 0){
                    logger.info("Simulating a 429 error because it is the {}th HTTP request. Total HTTP requests so far: {}", simulate429ErrorsEveryNRequests, simulate429ErrorsEveryNRequestsIdx);
                    // Construct a BasicHttpResponse that will be handled by standard error method
                    BasicHttpResponse fakeHttpResponse = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("http", 1, 1), 429, "too many requests"));
                    // The value "1" becomes 1000 ms in requestedWaitMillis. Because that is above
                    // 0, handleError throws the throttled exception rather than the plain one.
                    fakeHttpResponse.setHeader(RETRY_AFTER_HEADER, "1");
                    handleError(fakeHttpResponse);
                }
            }
        }

        /**
         * Returns the open response on a 2xx status, and the caller must close it. A null entity
         * sends the POST with no body.
         */
        public CloseableHttpResponse post(HttpEntity entity) {
            final HttpPost httpPost = new HttpPost(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if(clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            if (accepts != null) {
                accepts.forEach(accept -> httpPost.addHeader(ACCEPT, accept.toString()));
            }
            if (headers != null) {
                headers.forEach(httpPost::addHeader);
            }
            if (entity != null) {
                httpPost.setEntity(entity);
            }

            return retryer.get(() -> {
                HttpContext context = new BasicHttpContext();
                if (headers == null || !headers.containsKey(COOKIE)) {
                    context.setAttribute("http.cookie-store", basicCookieStore.get());
                }
                CloseableHttpResponse response = client.execute(httpPost, context);
                if (okResponse(response)) {
                    return response;
                } else {
                    this.handleError(response);
                    return null;
                }

            });
        }

        /**
         * Like post(HttpEntity): the open 2xx response goes to the caller, who must close it.
         */
        public CloseableHttpResponse head() {
            final HttpHead httpHead = new HttpHead(SharepointUtil.encodePath(url, encodeUrlBeforeExecute));
            if(clearCookiesEachHttpCall) {
                basicCookieStore.get().clear();
            }
            if (accepts != null) {
                accepts.forEach(accept -> httpHead.addHeader(ACCEPT, accept.toString()));
            }
            if (headers != null) {
                headers.forEach(httpHead::addHeader);
            }

            return retryer.get(() -> {
                HttpContext context = new BasicHttpContext();
                if (headers == null || !headers.containsKey(COOKIE)) {
                    context.setAttribute("http.cookie-store", basicCookieStore.get());
                }
                CloseableHttpResponse response = client.execute(httpHead, context);
                if(okResponse(response)){
                    return response;
                } else {
                    this.handleError(response);
                    return null;
                }
            });
        }

        /**
         * Retried through get(true). A SharePointClientException propagates, but an IOException is
         * logged and returns "", which looks the same as an empty body.
         */
        public String getAsString() throws SharePointClientException {
            try (
                    CloseableHttpResponse resp = this.get(true)
            ) {
                // Decoded as UTF-8 whatever charset the response declares.
                return IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                logger.error("Could not get response {} as string", url, e);
                return "";
            }
        }

        @Override
        public String toString() {
            // Includes every header value, a Cookie header among them, in the returned text.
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
     * Each call gives a fresh builder; the thread's cookie store is created on the first call made
     * on a thread.
     */
    public Request request(String url, boolean clearCookiesEachHttpCall){
        return new Request(url, clearCookiesEachHttpCall);
    }

    public void close() {
        try {
            // The same client returned by getClient is closed, so it cannot be used afterwards. A
            // failure is logged, not thrown.
            this.client.close();
        } catch (IOException e) {
            logger.error("Could not close http client", e);
        }
    }

    public CloseableHttpClient getClient() {
        // Returns the shared client itself, so closing it also closes this object's client.
        return client;
    }
}
