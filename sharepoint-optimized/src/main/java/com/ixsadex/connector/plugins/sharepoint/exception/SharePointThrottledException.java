package com.ixsadex.connector.plugins.sharepoint.exception;

import org.apache.http.HttpResponse;

/**
 * Thrown when SharePoint throttles a request; carries the server-advised {@link #retryAfterMillis()}.
 */
public class SharePointThrottledException extends SharePointClientException {

    /** The server-advised minimum wait in milliseconds. */
    private final long retryAfterMillis;

    /**
     * The status comes from the response, so FolderReadFailure classifies this exception by that
     * status; 429 is transient. retryAfterMillis is stored as given.
     */
    public SharePointThrottledException(HttpResponse httpResponse, long retryAfterMillis) {
        super(httpResponse);
        this.retryAfterMillis = retryAfterMillis;
    }

    public long retryAfterMillis() {
        return retryAfterMillis;
    }
}
