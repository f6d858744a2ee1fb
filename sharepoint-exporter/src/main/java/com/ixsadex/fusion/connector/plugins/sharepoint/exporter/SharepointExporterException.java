/*
 * Unchecked exception for exporter failures; being a RuntimeException it needs no throws clause.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

public class SharepointExporterException extends RuntimeException {
    public SharepointExporterException() {
    }

    public SharepointExporterException(String message) {
        super(message);
    }

    public SharepointExporterException(String message, Throwable cause) {
        super(message, cause);
    }

    public SharepointExporterException(Throwable cause) {
        super(cause);
    }

    /**
     * Passes the suppression and stack-trace flags straight to RuntimeException.
     */
    public SharepointExporterException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
