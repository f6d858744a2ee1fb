package com.ixsadex.fusion.connector.support.fs;

/**
 * Unchecked, because the fetcher reads file metadata without catching.
 */
public class FSException extends RuntimeException {

  public FSException(String message, Throwable cause) {
    super(message, cause);
  }
}
