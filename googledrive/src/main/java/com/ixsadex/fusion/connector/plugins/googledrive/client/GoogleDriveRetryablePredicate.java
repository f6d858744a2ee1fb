/*
 * Decides whether a failed Google Drive call is worth retrying. API errors are judged by their
 * code and reason, other I/O failures always retry, and any other throwable never does.
 */
package com.ixsadex.fusion.connector.plugins.googledrive.client;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.common.base.Predicate;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Check whether the exception is a retryable one in Google Drive specifics.
 */
public class GoogleDriveRetryablePredicate implements Predicate<Throwable> {
  private final static Logger logger = LogManager.getLogger(GoogleDriveRetryablePredicate.class);
  public static final String RATE_LIMIT_EXCEEDED = "rateLimitExceeded";
  public static final String USER_LIMIT_EXCEEDED = "userRateLimitExceeded";

  @Override
  public boolean apply(Throwable input) {
    // Checked before IOException because GoogleJsonResponseException is itself an IOException;
    // with the checks swapped, every API error would retry.
    if (input instanceof GoogleJsonResponseException) {
      return isGoogleJsonResponseExceptionRetryable((GoogleJsonResponseException) input);
    }
    if (input instanceof IOException) {
      return true;
    }
    return false;
  }

  private boolean isGoogleJsonResponseExceptionRetryable(GoogleJsonResponseException googleJsonResponseException) {
    // Uses the code from the parsed error body and falls back to the HTTP status when no body was
    // parsed.
    int errorCode = googleJsonResponseException.getDetails() == null ?
        googleJsonResponseException.getStatusCode() :
        googleJsonResponseException.getDetails().getCode();
    if (errorCode == 500) {
      return true;
    }

    // 403 and 429 retry only when some error entry names a rate limit, so a 403 with any other
    // reason returns false.
    if (errorCode == 403 || errorCode == 429) {
      return containsReason(googleJsonResponseException.getDetails(), RATE_LIMIT_EXCEEDED) || containsReason(googleJsonResponseException.getDetails(), USER_LIMIT_EXCEEDED);
    }

    return false;
  }

  private boolean containsReason(GoogleJsonError details, String reason) {
    if (details != null) {
      for (GoogleJsonError.ErrorInfo nextError : details.getErrors()) {
        // The match ignores case, and an entry with a null reason never matches.
        if (reason.equalsIgnoreCase(nextError.getReason())) {
          return true;
        }
      }
    }
    return false;
  }
}
