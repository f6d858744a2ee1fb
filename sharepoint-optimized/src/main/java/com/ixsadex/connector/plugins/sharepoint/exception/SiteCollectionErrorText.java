package com.ixsadex.connector.plugins.sharepoint.exception;

import com.ixsadex.connector.plugins.sharepoint.input.ScopeErrorInput;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Error texts for site-collection failures. The failure detail is the HTTP status of a response-built
 * client exception, a SharePoint error code, or the text given by {@link ScopeErrorInput#textOf}.
 * {@link #ACCESS_DENIED_CODE} is SharePoint's -2147024891 (0x80070005).
 */
public final class SiteCollectionErrorText {

    private static final String SITE_COLLECTION_PREFIX = "Site collection ";

    private static final String UNKNOWN_CODE = "unknown";

    /**
     * Must equal SharepointAccessDeniedException.ERROR_CODE for the access-denied texts to apply.
     */
    private static final String ACCESS_DENIED_CODE = "-2147024891";

    private SiteCollectionErrorText() {}

    public static String siteCollection(String webApplicationUrl, Throwable failure) {
        return SITE_COLLECTION_PREFIX + webApplicationUrl + ": " + detail(failure);
    }

    public static String metadataAnswer(String webApplicationUrl, String missing) {
        return SITE_COLLECTION_PREFIX + webApplicationUrl + ": the metadata answer has no " + missing;
    }

    public static String termStore(String webApplicationUrl, Throwable failure) {
        // Yields "Term store of site collection <url>: ...". Locale.ENGLISH keeps the lowercasing
        // independent of the default locale.
        return "Term store of " + SITE_COLLECTION_PREFIX.toLowerCase(java.util.Locale.ENGLISH).trim() + " "
                + webApplicationUrl + ": " + detail(failure);
    }

    /**
     * The change-read line; when the failure carries a SharePoint error code, advice follows, which
     * differs for access denied.
     */
    public static String changeRead(String webApplicationUrl, Throwable failure) {
        String line = "Change read of site collection " + webApplicationUrl + ": " + detail(failure);
        // Null, meaning no code or a response-built exception on the chain, gives the line with no
        // advice.
        String code = wcfCode(failure);
        if (code == null) {
            return line;
        }
        if (ACCESS_DENIED_CODE.equals(code)) {
            return line + ". Restore the access of the crawl account to the site collection. If the error"
                    + " continues after access is restored, the stored change token may no longer be valid"
                    + " and a full crawl (forceFullCrawl) may re-baseline it.";
        }
        return line
                + ". The stored change token may no longer be valid; a full crawl (forceFullCrawl) may"
                + " re-baseline it.";
    }

    /**
     * The error code of the deepest cause, {@code "unknown"} for a WCF fault without one, or {@code null}
     * when a response-built client exception is on the chain.
     */
    private static String wcfCode(Throwable failure) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable cause = failure;
        // When the walk ends, cause is the last new node reached, including when a cycle ends it.
        for (Throwable t = failure; t != null && seen.add(t); t = t.getCause()) {
            if (t instanceof SharePointClientException && ((SharePointClientException) t).isFromResponse()) {
                return null;
            }
            cause = t;
        }
        String code = SharepointItemRequestException.codeOf(cause);
        // "unknown" still triggers the general change-token advice.
        if (code == null && cause instanceof SharepointWcfException) {
            return UNKNOWN_CODE;
        }
        return code;
    }

    /**
     * The HTTP status of the first response-built client exception on the chain, else the error code of
     * the deepest cause, else {@link ScopeErrorInput#textOf} of the failure. Walks the cause chain with an
     * identity cycle guard.
     */
    static String detail(Throwable failure) {
        if (failure == null) {
            // ScopeErrorInput.textOf decides the text for a null failure.
            return ScopeErrorInput.textOf(null);
        }
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable cause = failure;
        for (Throwable t = failure; t != null && seen.add(t); t = t.getCause()) {
            if (t instanceof SharePointClientException && ((SharePointClientException) t).isFromResponse()) {
                // Only the status is used, never the match text; for example "SP HTTP Error -
                // status=503".
                return "SP HTTP Error - status=" + ((SharePointClientException) t).getStatusCode();
            }
            cause = t;
        }
        String code = SharepointItemRequestException.codeOf(cause);
        if (code == null && cause instanceof SharepointWcfException) {
            code = UNKNOWN_CODE;
        }
        if (code != null) {
            // For example, "error code -2147024891 (access denied)" or "error code unknown".
            return "error code " + code + (ACCESS_DENIED_CODE.equals(code) ? " (access denied)" : "");
        }
        // textOf receives the original failure, not the deepest cause.
        return ScopeErrorInput.textOf(failure);
    }
}
