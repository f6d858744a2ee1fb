package com.ixsadex.connector.plugins.sharepoint.exception;

/**
 * An error a SharePoint client.svc (WCF) endpoint answered in its ErrorInfo, with the error code it gave.
 */
public class SharepointWcfException extends RuntimeException {

    private final String errorCode;

    public SharepointWcfException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
