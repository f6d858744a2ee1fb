/*
 * Holds the result of a list attachments probe: items have attachments, items have none, or the
 * probe failed. Only the failed outcome carries the client exception that caused it.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;

/**
 * Typed result of the list-items-have-attachments probe so
 * negative outcomes cannot be confused with positive ones.
 */
public final class AttachmentCheck {

    public enum State { HAS_ATTACHMENTS, NONE, FAILED }

    /**
     * The two outcomes without an exception are single shared instances, returned by every call to
     * hasAttachments() and none().
     */
    private static final AttachmentCheck HAS_ATTACHMENTS = new AttachmentCheck(State.HAS_ATTACHMENTS, null);
    private static final AttachmentCheck NONE = new AttachmentCheck(State.NONE, null);

    private final State state;
    private final SharePointClientException failure;

    private AttachmentCheck(State state, SharePointClientException failure) {
        this.state = state;
        this.failure = failure;
    }

    public static AttachmentCheck hasAttachments() {
        return HAS_ATTACHMENTS;
    }

    public static AttachmentCheck none() {
        return NONE;
    }

    /**
     * Each failure gets its own instance so that the exception that caused it stays attached.
     * Nothing here checks failure for null.
     */
    public static AttachmentCheck failed(SharePointClientException failure) {
        return new AttachmentCheck(State.FAILED, failure);
    }

    public State state() {
        return state;
    }

    /**
     * Null for HAS_ATTACHMENTS and NONE; only FAILED results carry an exception.
     */
    public SharePointClientException failure() {
        return failure;
    }
}
