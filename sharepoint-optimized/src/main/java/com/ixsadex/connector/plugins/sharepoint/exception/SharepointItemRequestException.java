package com.ixsadex.connector.plugins.sharepoint.exception;

import com.google.common.base.Throwables;

/**
 * Carries the identity of a SharePoint item request - {@code operation}, site URL, list id and item id -
 * plus the request outcome ({@link #statusCode} for an HTTP status, or {@link #errorCode} for a
 * SharePoint error code).
 */
public class SharepointItemRequestException extends Exception {

    /**
     * The status value used when the outcome was not an HTTP status.
     */
    public static final int NO_STATUS = -1;

    private final String operation;

    private final String siteUrl;

    private final String listId;

    private final String itemId;

    private final int statusCode;

    private final String errorCode;

    private SharepointItemRequestException(
            String message,
            Throwable cause,
            String operation,
            String siteUrl,
            String listId,
            String itemId,
            int statusCode,
            String errorCode) {
        super(message, cause);
        this.operation = operation;
        this.siteUrl = siteUrl;
        this.listId = listId;
        this.itemId = itemId;
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }

    /** An exception with the given message and cause and no request identity or outcome. */
    static SharepointItemRequestException withMessage(String message, Throwable cause) {
        // Package-private; all identity fields are null and there is no status.
        return new SharepointItemRequestException(message, cause, null, null, null, null, NO_STATUS, null);
    }

    public static SharepointItemRequestException from(
            String operation, String siteUrl, String listId, String itemId, Throwable cause) {
        // With no cause, the message has no trailing detail, and neither a status nor an error
        // code is set.
        if (cause == null) {
            return new SharepointItemRequestException(
                    String.format("%s failed for site %s, list %s, item %s", operation, siteUrl, listId, itemId),
                    null,
                    operation,
                    siteUrl,
                    listId,
                    itemId,
                    NO_STATUS,
                    null);
        }
        // The outcome is classified by the root cause, but the whole cause given is kept as the
        // cause.
        Throwable root = Throwables.getRootCause(cause);
        int statusCode = NO_STATUS;
        String errorCode = null;
        String detail;
        if (root instanceof SharePointClientException) {
            SharePointClientException sp = (SharePointClientException) root;
            statusCode = sp.getStatusCode();
            // A response-built cause contributes only its status to this message.
            detail = sp.isFromResponse() ? ("HTTP status " + statusCode) : sp.getMessage();
        } else {
            // A root with an error code but no message gives "error code -2130575322"; with the
            // message "x" it gives "error code -2130575322: x".
            errorCode = codeOf(root);
            // A root with no code and a null message makes the detail the text "null".
            detail = root.getMessage();
            if (errorCode != null) {
                // The error code leads; the cause's own message, if any, follows it.
                detail = "error code " + errorCode + (detail == null ? "" : ": " + detail);
            }
        }
        // For example, "getItem failed for site s, list l, item 7: HTTP status 404".
        String message = String.format(
                "%s failed for site %s, list %s, item %s: %s", operation, siteUrl, listId, itemId, detail);
        return new SharepointItemRequestException(
                message, cause, operation, siteUrl, listId, itemId, statusCode, errorCode);
    }

    /**
     * The SharePoint error code of the connector's own exception types that carry one, or {@code null}.
     */
    public static String codeOf(Throwable root) {
        // WCF is tested first, so subclasses such as SharepointAccessDeniedException return their
        // own code. The other types map to fixed codes.
        if (root instanceof SharepointWcfException) {
            return ((SharepointWcfException) root).getErrorCode();
        }
        if (root instanceof SharepointNoListFoundException) {
            return "-2130575322";
        }
        if (root instanceof SharepointColumnNotFound) {
            return "-2147024809";
        }
        if (root instanceof UserCannotBeFoundException) {
            return "-2146232832";
        }
        return null;
    }

    public String getOperation() {
        return operation;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getListId() {
        return listId;
    }

    public String getItemId() {
        return itemId;
    }

    /** The HTTP status, or {@link #NO_STATUS} when there was none. */
    public int getStatusCode() {
        return statusCode;
    }

    /** The SharePoint error code, or {@code null}. */
    public String getErrorCode() {
        return errorCode;
    }
}
