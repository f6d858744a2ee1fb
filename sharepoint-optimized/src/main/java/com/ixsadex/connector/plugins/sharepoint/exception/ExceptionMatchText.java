package com.ixsadex.connector.plugins.sharepoint.exception;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Builds exception text for matching. A {@link SharePointClientException} built from a response keeps
 * its headers and body out of its message and carries them as {@code matchText()}; these helpers put
 * that text back in place of the withheld message.
 */
public final class ExceptionMatchText {

    /** Maximum cause-chain nodes inspected before giving up. */
    private static final int MAX_CHAIN = 100;

    private ExceptionMatchText() {}

    /**
     * The message of {@code failure}, with the message of the first client exception on its cause chain
     * that carries match text replaced by that match text. A client exception carrying match text
     * yields the match text itself.
     */
    public static String messageOf(Throwable failure) {
        // A null failure yields null rather than throwing.
        if (failure == null) {
            return null;
        }
        // A client exception with match text is answered before its withheld message is read, so
        // the status-only message never appears.
        if (failure instanceof SharePointClientException
                && ((SharePointClientException) failure).matchText() != null) {
            return ((SharePointClientException) failure).matchText();
        }
        String message = failure.getMessage();
        if (message == null) {
            return null;
        }
        SharePointClientException client = responseClientAtTheEnd(failure);
        // An empty message, or one that does not contain the client exception's message, comes
        // back unchanged.
        if (client == null || message.isEmpty() || !message.contains(client.getMessage())) {
            return message;
        }
        // Every occurrence of the withheld message is replaced, not only the first.
        return message.replace(client.getMessage(), client.matchText());
    }

    /**
     * Mirrors ExceptionUtils.getRootCauseMessage, as "ShortClassName: text", but puts the root
     * client exception's match text in place of its message.
     */
    public static String rootCauseMessageOf(Throwable failure) {
        Throwable root = ExceptionUtils.getRootCause(failure);
        if (root instanceof SharePointClientException
                && ((SharePointClientException) root).matchText() != null) {
            return ClassUtils.getShortClassName(root, null) + ": "
                    + ((SharePointClientException) root).matchText();
        }
        return ExceptionUtils.getRootCauseMessage(failure);
    }

    /**
     * Walks up to {@value #MAX_CHAIN} cause nodes, guarding against cycles, for the first client
     * exception that carries match text.
     */
    private static SharePointClientException responseClientAtTheEnd(Throwable failure) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int depth = 0;
        // The loop stops at null, on a node already seen (a cycle), or after MAX_CHAIN nodes.
        for (Throwable node = failure; node != null && seen.add(node) && depth++ < MAX_CHAIN;
                node = node.getCause()) {
            if (node instanceof SharePointClientException
                    && ((SharePointClientException) node).matchText() != null) {
                return (SharePointClientException) node;
            }
        }
        return null;
    }
}
