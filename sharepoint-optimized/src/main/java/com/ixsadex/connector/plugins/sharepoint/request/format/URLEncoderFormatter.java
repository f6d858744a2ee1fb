/*
 * Encodes SharePoint URLs through Spring's URI builder and form-encodes query strings. encodeUrl
 * builds the URI directly. If the builder rejects braces as template variables with no values, it
 * retries through encodeUrlBraces. That method swaps the braces for placeholder words before
 * building, then turns the placeholders into %7B and %7D afterwards. Both paths end by escaping
 * '#' as %23.
 */
package com.ixsadex.connector.plugins.sharepoint.request.format;

import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.web.util.DefaultUriBuilderFactory;

public class URLEncoderFormatter {

    private URLEncoderFormatter() {
    }

    /**
     * Any other IllegalArgumentException, or a failure in the retry, is rethrown as a
     * SharepointRuntimeException that names the input URL.
     */
    public static String encodeUrl(String url) {
        try {
            URI uri = new DefaultUriBuilderFactory(url).builder().build();
            return format(uri.toString());
        } catch (IllegalArgumentException ex) {
            // urls containing "{}" characters are taken as template variables by the uri builder,
            // so those are retried with the braces encoded.
            String errorMessage = ex.getMessage();
            if (errorMessage.contains("Not enough variable values available to expand")) {
                return encodeUrlBraces(url);
            } else {
                throw new SharepointRuntimeException(String.format("Error converting url %s", url));
            }
        }
    }

    private static String encodeUrlBraces(String url) {
        try {
            // The builder sees only the placeholder words, never braces. Input text that already
            // contains BRACE_OPEN or BRACE_CLOSE is also turned into %7B or %7D.
            URI uri = new DefaultUriBuilderFactory(encodeBraces(url)).builder().build();
            return format(decodeBraces(uri.toString()));
        } catch (IllegalArgumentException ex) {
            throw new SharepointRuntimeException(String.format("Error converting url %s", url));
        }
    }

    // '{' and '}' chars are replaced by placeholders so the uri builder leaves them alone.
    private static String encodeBraces(String serverRelativeUrl) {
        serverRelativeUrl = serverRelativeUrl.replaceAll("}", "BRACE_CLOSE");
        serverRelativeUrl = serverRelativeUrl.replaceAll("\\{", "BRACE_OPEN");

        return serverRelativeUrl;
    }

    private static String decodeBraces(String serverRelativeUrl) {
        serverRelativeUrl = serverRelativeUrl.replaceAll("BRACE_CLOSE", "%7D");
        serverRelativeUrl = serverRelativeUrl.replaceAll("BRACE_OPEN", "%7B");
        return serverRelativeUrl;
    }

    /**
     * Applied to the built string, so a '#' comes out as %23 instead of being read as the start of
     * a fragment.
     */
    private static String format(String path) {
        return path.replaceAll("#", "%23");
    }

    /**
     * Form-style encoding in UTF-8, so a space becomes '+', not %20.
     */
    public static String encodeQuery(String query) {
        return URLEncoder.encode(query, StandardCharsets.UTF_8);
    }
}
