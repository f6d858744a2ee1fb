package com.ixsadex.fusion.connector.plugins.onedrive.exception;

/**
 * A OneDrive service refused a request, e.g. the token endpoint a token.
 */
public class OneDriveException extends Exception {

  public OneDriveException(String message) {
    super(message);
  }
}
