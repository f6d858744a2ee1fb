/*
 * Checked exception whose constructors both take a cause; the one-argument form supplies a fixed
 * default message.
 */
package com.ixsadex.connector.plugins.sharepoint.exception;

public class SharepointConnectionException extends Exception {

    public SharepointConnectionException(Throwable throwable) {
        super("Connection Problem", throwable);
    }

    public SharepointConnectionException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
