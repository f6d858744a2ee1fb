/*
 * Carries a Sitecore API failure together with its HTTP status code; every constructor stores the
 * status, and getMessage appends it to the text.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.exception;

/**
 * Exception class used to wrap Sitecore API errors.
 */
public class SitecoreException extends Exception {

    private final int responseStatus;

    public SitecoreException(final String message, final int responseStatus) {
        super(message);
        this.responseStatus = responseStatus;
    }

    public SitecoreException(final String message, final Throwable cause, final int responseStatus) {
        super(message, cause);
        this.responseStatus = responseStatus;
    }

    public SitecoreException(final Throwable cause, final int responseStatus) {
        super(cause);
        this.responseStatus = responseStatus;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    @Override
    public String getMessage() {
        // For example, the message "Not found" with status 404 gives "Not found, status code:
        // {404}". With the cause-only constructor, the base text is the cause's toString().
        return String.format("%s, status code: {%s}", super.getMessage(), responseStatus);
    }
}
