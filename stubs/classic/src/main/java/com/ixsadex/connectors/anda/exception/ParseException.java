// Stands in for the classic connectors host: a failure to fetch or parse a document, marked retryable or not.
package com.ixsadex.connectors.anda.exception;

public class ParseException extends Exception {

  private final boolean retryable;

  public ParseException(String message, boolean retryable) {
    super(message);
    this.retryable = retryable;
  }

  public boolean isRetryable() {
    return retryable;
  }
}
