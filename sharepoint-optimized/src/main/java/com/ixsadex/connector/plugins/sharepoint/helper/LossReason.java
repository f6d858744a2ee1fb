/*
 * Reasons printed in the reason= field of a loss line; because value() calls toString, each
 * constant appears under its enum name.
 */
package com.ixsadex.connector.plugins.sharepoint.helper;

/** Reason reported on a {@code sharepoint-loss} log line */
public enum LossReason {

    LIST_FAILED,
    ATTACHMENT_CHECK_FAILED,
    PAGE_FETCH_FAILED,
    PAGE_ABORTED,

    ITEM_PROCESSING_FAILED,
    ATTACHMENT_FAILED,

    PARENT_FOLDER_NOT_FOUND,
    DELETE_EVENT_NO_RUN_ID,
    CHANGE_EVENT_UNSUPPORTED,

    FOLDER_REENTRY_SKIPPED,
    FOLDER_REENTRY_WINDOW_FULL,
    FOLDER_REENTRY_SCOPE_UNUSABLE,

    LIST_LAST_ID_MISSING
}
