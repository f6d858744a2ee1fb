package com.ixsadex.connector.plugins.sharepoint.exception;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * An HTTP error from SharePoint. fromResponse separates response-built instances, which carry
 * match text and a request id, from message-built ones, which carry neither.
 */
public class SharePointClientException extends Exception {

    /** Response header carrying the SharePoint request id. */
    public static final String REQUEST_ID_HEADER = "SPRequestGuid";

    /** Accepted request id shape; anything else is dropped. */
    private static final Pattern REQUEST_ID = Pattern.compile("[0-9A-Za-z{}-]{1,64}");

    private final int statusCode;

    private final boolean fromResponse;

    /** The validated request id ({@value #REQUEST_ID_HEADER} header), or {@code null}. */
    private final String requestId;

    /**
     * The full response text ({@code "SP HTTP Error - status=..., headers=[...], body=..."}), kept out
     * of the exception message and, being {@code transient}, out of Java serialization. {@code null}
     * when not built from a response.
     */
    private final transient String matchText;

    public SharePointClientException(HttpResponse httpResponse) {
        // The status is read once and passed on, so the message and the statusCode field always
        // agree.
        this(httpResponse, httpResponse.getStatusLine().getStatusCode());
    }

    /**
     * The message carries only the status; the response headers and body are kept in
     * {@link #matchText()}.
     */
    private SharePointClientException(HttpResponse httpResponse, int status) {
        // getMessage() therefore never contains response headers or body.
        super(String.format(
                "SP HTTP Error - status=%d (response headers and body withheld)", status));
        this.statusCode = status;
        this.fromResponse = true;
        this.requestId = requestIdOf(httpResponse);
        // Reads the response entity stream to its end.
        this.matchText =
                String.format("SP HTTP Error - status=%d, headers=%s, body=%s",
                        status, Arrays.toString(httpResponse.getAllHeaders()), getBody(httpResponse));
    }

    public SharePointClientException(int statusCode, String message) {
        // Message-built: matchText stays null, so ExceptionMatchText leaves this message as it is.
        super(String.format("SP HTTP Error - status=%d -  %s", statusCode, message));
        this.statusCode = statusCode;
        this.fromResponse = false;
        this.requestId = null;
        this.matchText = null;
    }

    /**
     * Subclasses set the message verbatim, with no "SP HTTP Error" prefix added.
     */
    protected SharePointClientException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
        this.fromResponse = false;
        this.requestId = null;
        this.matchText = null;
    }

    private static String requestIdOf(HttpResponse httpResponse) {
        try {
            Header header = httpResponse.getFirstHeader(REQUEST_ID_HEADER);
            String value = header == null ? null : header.getValue();
            // The value is trimmed before matching and returned trimmed: " {ab-1} " gives
            // "{ab-1}". A value with other characters, or longer than 64, gives null.
            return value != null && REQUEST_ID.matcher(value.trim()).matches() ? value.trim() : null;
        } catch (RuntimeException e) {
            // A header that cannot be read yields no request id.
            return null;
        }
    }

    private static String getBody(HttpResponse httpResponse) {
        String body = "";
        try {
            // Any failure, including a response with no entity, leaves the body as "".
            body = IOUtils.toString(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // An unreadable body is left empty.
        }
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** True when built from an actual SharePoint HTTP response. */
    public boolean isFromResponse() {
        return fromResponse;
    }

    /**
     * The validated request id ({@value #REQUEST_ID_HEADER} header), or {@code null} when the response
     * carried none.
     */
    public String getRequestId() {
        return requestId;
    }

    /** The full response text, or {@code null} when not built from a response. */
    String matchText() {
        // Package-private, so only the helpers in this package read the withheld text.
        return matchText;
    }
}
