/*
 * Returns the SharePointClientException found at the root of a failure chain; any other root makes
 * the method throw instead.
 */
package com.ixsadex.connector.plugins.sharepoint.exception;

import com.google.common.base.Throwables;

/**
 * Helper around Exceptions management.
 */
public class ExceptionsHandler {

    public static SharePointClientException handleClientException(Exception e) {
        Throwable rootCause = Throwables.getRootCause(e);
        if (rootCause instanceof SharePointClientException) {
            return (SharePointClientException) rootCause;
        } else {
            // Wraps the original exception, not its root, so the whole chain stays attached.
            throw new SharepointRuntimeException(e.getMessage(), e);
        }
    }

}
