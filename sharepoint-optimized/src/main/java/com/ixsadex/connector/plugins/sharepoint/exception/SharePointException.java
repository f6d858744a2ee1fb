/*
 * Checked exception with private constructors, so instances come only from the two create
 * factories, with or without a cause.
 */
package com.ixsadex.connector.plugins.sharepoint.exception;

public class SharePointException extends Exception {

    /**
     * Takes the cause first, unlike create and Exception.
     */
    private SharePointException(Throwable throwable, String message) {
        super(message, throwable);
    }

    private SharePointException(String message) {
        super(message);
    }

    public static SharePointException create(String message, Throwable throwable) {
        return new SharePointException(throwable, message);
    }

    public static SharePointException create(String message) {
        return new SharePointException(message);
    }
}
