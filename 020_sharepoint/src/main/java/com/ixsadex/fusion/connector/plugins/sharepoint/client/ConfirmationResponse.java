/*
 * Holds the status and message of a confirmation check. isOk accepts only statuses from 200 to
 * 299, so 204 passes and 302 fails. message() joins both values into one line.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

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

  public String message() {
    return String.format("status: %d - message: %s", status, message);
  }

  public boolean isOk() {
    return status >= 200 && status < 300 ;
  }
}
