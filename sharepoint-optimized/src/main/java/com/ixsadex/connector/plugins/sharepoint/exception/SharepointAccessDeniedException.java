package com.ixsadex.connector.plugins.sharepoint.exception;

/**
 * SharePoint WCF "access denied" error (0x80070005 = error code -2147024891).
 */
public class SharepointAccessDeniedException extends SharepointWcfException {

    public static final String ERROR_CODE = "-2147024891";

    /**
     * The code is always ERROR_CODE, the same value SiteCollectionErrorText marks as "(access
     * denied)".
     */
    public SharepointAccessDeniedException(String message) {
        super(ERROR_CODE, message);
    }
}
