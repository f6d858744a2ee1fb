// Stands in for the classic connectors host: a data source or content that does not exist.
package com.ixsadex.connectors.exception;

public class NotFoundException extends Exception {

  public NotFoundException(String message) {
    super(message);
  }
}
