// Stands in for the search platform's REST client: a failed call to its REST API.
package com.ixsadex.apollo.common.error;

public class RESTError extends Exception {

  public RESTError(int status, String message, Throwable cause) {
    super(status + " " + message, cause);
  }
}
