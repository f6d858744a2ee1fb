/*
 * Holds a CloseableHttpResponse and a CookieStore side by side behind plain getters and setters.
 * The class never closes the response itself.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.http;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Wraps an http response together with its cookie store.
 */
public class ResponseWithCookies {
    private CookieStore cookieStore;
    private CloseableHttpResponse response;

    public ResponseWithCookies(CookieStore cookieStore, CloseableHttpResponse response) {
        this.cookieStore = cookieStore;
        this.response = response;
    }

    public CookieStore getCookieStore() {
        return this.cookieStore;
    }

    /**
     * Returns this so setters can chain, as in r.setCookieStore(s).setResponse(resp). The previous
     * store is replaced, not merged.
     */
    public ResponseWithCookies setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
        return this;
    }

    public CloseableHttpResponse getResponse() {
        return this.response;
    }

    /**
     * Replacing the response does not close the one held before.
     */
    public ResponseWithCookies setResponse(CloseableHttpResponse response) {
        this.response = response;
        return this;
    }

}
