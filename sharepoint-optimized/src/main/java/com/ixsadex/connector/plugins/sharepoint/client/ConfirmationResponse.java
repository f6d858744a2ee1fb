/*
 * Carries an HTTP status code with an optional message, empty by default, and classifies it as
 * success.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

public class ConfirmationResponse {

  private final int status;
  private final String message;

  public ConfirmationResponse(int status, String message) {
    this.status = status;
    this.message = message;
  }

  public ConfirmationResponse(int status) {
    this.status = status;
    this.message = "";
  }

  public int getStatus() {
    return status;
  }

  /**
   * Formats both parts, for example "status: 404 - message: " when no message was given.
   */
  public String message() {
    return String.format("status: %d - message: %s", status, message);
  }

  /**
   * Only 2xx codes count: 204 is ok, 199 and 300 are not.
   */
  public boolean isOk() {
    return status >= 200 && status < 300;
  }
}
