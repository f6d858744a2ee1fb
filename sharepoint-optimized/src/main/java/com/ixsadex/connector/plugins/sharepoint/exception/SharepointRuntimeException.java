/*
 * Unchecked exception offering each RuntimeException constructor form; ExceptionsHandler uses it
 * to wrap failures whose root is not a SharePointClientException.
 */
package com.ixsadex.connector.plugins.sharepoint.exception;

public class SharepointRuntimeException extends RuntimeException {

    public SharepointRuntimeException() {
    }

    public SharepointRuntimeException(String message) {
        super(message);
    }

    public SharepointRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SharepointRuntimeException(Throwable cause) {
        super(cause);
    }

    /**
     * Allows disabling suppressed exceptions or stack-trace capture when the exception is built.
     */
    public SharepointRuntimeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
