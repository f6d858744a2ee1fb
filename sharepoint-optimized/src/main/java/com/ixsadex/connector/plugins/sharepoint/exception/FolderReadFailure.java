package com.ixsadex.connector.plugins.sharepoint.exception;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Throwables;

/**
 * Classifies a failure observed while reading folder content as transient or permanent.
 *
 * <p>Sign-in failures, HTTP 408/429/5xx and unclassified causes are transient; other HTTP statuses,
 * SharePoint error codes, malformed JSON and local argument/state faults are permanent.
 */
public final class FolderReadFailure {

    private FolderReadFailure() {}

    public static boolean isTransient(Throwable failure) {
        // A null failure counts as transient.
        if (failure == null) {
            return true;
        }
        // Checked first and over the whole chain: a sign-in exception is a client exception with
        // status 401, which the status rule below would call permanent.
        if (SharepointSignInException.find(failure) != null) {
            return true;
        }
        Throwable root = Throwables.getRootCause(failure);
        if (root instanceof SharePointClientException) {
            int status = ((SharePointClientException) root).getStatusCode();
            // For example, 404 is permanent, and 429 and 503 are transient.
            return status == 408
                    || status == 429
                    || status >= 500;
        }
        // Includes SharepointAccessDeniedException, which is a WCF exception.
        if (root instanceof SharepointWcfException || SharepointItemRequestException.codeOf(root) != null) {
            // Failures carrying a SharePoint error code are permanent.
            return false;
        }
        if (root instanceof JsonProcessingException) {
            return false;
        }
        // Only local input faults are permanent; everything else is transient.
        return !(root instanceof IllegalArgumentException || root instanceof IllegalStateException);
    }
}
