// Stands in for the classic connectors host: a failure to fetch or parse a document, marked retryable or not.
package com.ixsadex.connectors.anda.exception;

public class ParseException extends Exception {

  public ParseException(String message, boolean retryable) {
    super((retryable ? "(retryable) " : "") + message);
  }
}
