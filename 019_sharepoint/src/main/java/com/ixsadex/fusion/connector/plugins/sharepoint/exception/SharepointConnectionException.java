/*
 * Checked exception for connection failures; the one-argument constructor supplies the fixed
 * message "Connection Problem".
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exception;

public class SharepointConnectionException extends Exception {

    public SharepointConnectionException(Throwable throwable) {
        super("Connection Problem", throwable);
    }

    @SuppressWarnings("SameParameterValue")
    public SharepointConnectionException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
