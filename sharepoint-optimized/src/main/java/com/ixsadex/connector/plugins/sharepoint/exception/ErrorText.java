package com.ixsadex.connector.plugins.sharepoint.exception;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The text of a failure for an error row: the first message found along its cause chain, with the match text of a
 * response-built client exception in place of its withheld message ({@link ExceptionMatchText}); null when no
 * cause carries a message.
 */
public final class ErrorText {

    private ErrorText() {}

    public static String of(Throwable failure) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = failure; t != null && seen.add(t); t = t.getCause()) {
            String text = ExceptionMatchText.messageOf(t);
            if (text != null && !text.isBlank()) {
                return text;
            }
        }
        return null;
    }
}
