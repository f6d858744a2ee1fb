// Stands in for the connector SDK: content that could not be emitted, e.g. because its stream failed.
package com.ixsadex.fusion.connector.plugin.api.exceptions;

public class ContentEmitException extends RuntimeException {
  public ContentEmitException(String message, Throwable cause) {
    super(message, cause);
  }
}
