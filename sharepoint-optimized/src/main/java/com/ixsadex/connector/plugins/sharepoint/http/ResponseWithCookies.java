package com.ixsadex.connector.plugins.sharepoint.http;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Pairs a {@link CloseableHttpResponse} with the cookie store used for its request
 */
public class ResponseWithCookies {

    //Fields

    /** The HTTP CookieStore used on the request */
    private CookieStore cookieStore;
    /** The response being wrapped */
    private CloseableHttpResponse response;

    //Constructors

    public ResponseWithCookies(CookieStore cookieStore, CloseableHttpResponse response) {
        // Holds references only; the wrapped response stays open until the caller closes it.
        this.cookieStore = cookieStore;
        this.response = response;
    }

    //Getters & setters

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * Setters return this so calls can be chained.
     */
    public ResponseWithCookies setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
        return this;
    }

    public CloseableHttpResponse getResponse() {
        return response;
    }

    /**
     * Replacing the response does not close the previous one.
     */
    public ResponseWithCookies setResponse(CloseableHttpResponse response) {
        this.response = response;
        return this;
    }

}
