/*
 * Unchecked exception that wraps another throwable as its cause.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.online;

public class BearerTokenError extends RuntimeException {
  public BearerTokenError(Throwable throwable) {
    super(throwable);
  }
}
