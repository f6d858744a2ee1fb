package com.ixsadex.connector.plugins.sharepoint.exception;

import com.google.common.base.Throwables;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The connector could not obtain or use a SharePoint authentication token: the token request failed,
 * the account sign-in failed, or no security token was obtained. Reported with status 401.
 */
public class SharepointSignInException extends SharePointClientException {

    /**
     * Passed as the status, so this is a client exception that is not response-built and has no
     * match text.
     */
    public static final int STATUS = 401;

    /** The {@link #getSignInStatus()} value when the underlying sign-in was not an HTTP response. */
    public static final int NO_SIGN_IN_STATUS = -1;

    /** Which sign-in step failed. */
    public enum Kind {
        TOKEN_REQUEST("token request"),
        ACCOUNT_SIGN_IN("account sign-in"),
        NO_SECURITY_TOKEN("no security token");

        private final String text;

        Kind(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }
    }

    private final Kind kind;

    private final int signInStatus;

    /**
     * Private; instances come only from of().
     */
    private SharepointSignInException(String message, Kind kind, int signInStatus) {
        super(message, STATUS);
        this.kind = kind;
        this.signInStatus = signInStatus;
    }

    /**
     * Wraps the sign-in failure ({@code original}); the message names the URL, the failed step, the
     * sign-in status when one was answered and the class of the root cause, but not its message.
     * {@code original} is attached as a suppressed throwable.
     */
    public static SharepointSignInException of(Kind kind, String webApplicationUrl, Throwable original) {
        // For example, a response-built 400 on the original's chain adds ", the sign-in endpoint
        // answered 400".
        int signInStatus = statusOf(original);
        // Only the root cause's class name is used, never its message. A null original gives
        // "none".
        String rootCause = original == null ? "none" : Throwables.getRootCause(original).getClass().getSimpleName();
        String message = String.format(
                "Sign-in to %s failed (%s)%s: %s", webApplicationUrl, kind.text(),
                signInStatus == NO_SIGN_IN_STATUS ? "" : ", the sign-in endpoint answered " + signInStatus,
                rootCause);
        SharepointSignInException failure = new SharepointSignInException(message, kind, signInStatus);
        if (original != null) {
            // Suppressed rather than set as cause, so getCause() is null and root-cause lookups
            // stop at this exception.
            failure.addSuppressed(original);
        }
        return failure;
    }

    /**
     * Walks the cause chain (with an identity cycle guard) for the first
     * {@link SharepointSignInException}, or {@code null}.
     */
    public static SharepointSignInException find(Throwable failure) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Only the cause chain is walked, not suppressed throwables. The walk stops on a repeated
        // node.
        for (Throwable t = failure; t != null && seen.add(t); t = t.getCause()) {
            if (t instanceof SharepointSignInException) {
                return (SharepointSignInException) t;
            }
        }
        return null;
    }

    /** The status of the first response-built client exception on the chain, or {@link #NO_SIGN_IN_STATUS}. */
    private static int statusOf(Throwable original) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = original; t != null && seen.add(t); t = t.getCause()) {
            // Only response-built exceptions count; a nested sign-in exception (401, not from a
            // response) is skipped.
            if (t instanceof SharePointClientException && ((SharePointClientException) t).isFromResponse()) {
                return ((SharePointClientException) t).getStatusCode();
            }
        }
        return NO_SIGN_IN_STATUS;
    }

    public Kind getKind() {
        return kind;
    }

    public int getSignInStatus() {
        return signInStatus;
    }
}
