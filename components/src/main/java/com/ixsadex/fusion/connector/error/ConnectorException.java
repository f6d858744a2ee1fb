package com.ixsadex.fusion.connector.error;

/**
 * Unchecked failure of a connector utility.
 */
public class ConnectorException extends RuntimeException {

  public ConnectorException(String message, Throwable cause) {
    super(message, cause);
  }
}
