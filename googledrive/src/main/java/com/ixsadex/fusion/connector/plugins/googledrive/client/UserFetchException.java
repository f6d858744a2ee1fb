/*
 * Checked throwable that carries a message and its underlying cause.
 */
package com.ixsadex.fusion.connector.plugins.googledrive.client;

public class UserFetchException extends Throwable {
  public UserFetchException(String message, Throwable cause) {
    super(message, cause);
  }
}
