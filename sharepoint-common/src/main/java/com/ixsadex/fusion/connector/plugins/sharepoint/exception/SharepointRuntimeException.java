/*
 * Unchecked exception that passes each of its five constructors straight to the matching
 * RuntimeException constructor. It adds no state.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exception;

public class SharepointRuntimeException extends RuntimeException {
  public SharepointRuntimeException() {
    super();
  }

  public SharepointRuntimeException(String message) {
    super(message);
  }

  public SharepointRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  public SharepointRuntimeException(Throwable cause) {
    super(cause);
  }

  /**
   * The two flags control whether suppressed exceptions are recorded and whether a stack trace is
   * filled in.
   */
  public SharepointRuntimeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
