/*
 * Redirects pass two checks in turn: the lenient status and method check inherited from
 * LaxRedirectStrategy, then a case-insensitive prefix match of the resolved target against the
 * allowed URLs.
 */
package com.ixsadex.connector.plugins.sharepoint.helper;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Follows redirects of any method, as {@link LaxRedirectStrategy} does, but only to a location under one of the
 * allowed URLs (case-insensitive prefix).
 */
public class CustomRedirectStrategy extends LaxRedirectStrategy {

    private final String[] allowedUrls;

    /**
     * The array is kept as given, not copied, and a null element throws when a redirect is
     * checked.
     */
    public CustomRedirectStrategy(String[] allowedUrls) {
        this.allowedUrls = allowedUrls;
    }

    public CustomRedirectStrategy(String allowedUrl) {
        this(new String[] {allowedUrl});
    }

    @Override
    public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
        if (!super.isRedirected(request, response, context)) {
            return false;
        }
        // getLocationURI resolves a relative Location against the request, so the prefix test sees
        // an absolute URL.
        URI location = getLocationURI(request, response, context);
        String target = location.toString().toLowerCase(Locale.ROOT);
        return Arrays.stream(allowedUrls).anyMatch(url -> target.startsWith(url.toLowerCase(Locale.ROOT)));
    }
}
