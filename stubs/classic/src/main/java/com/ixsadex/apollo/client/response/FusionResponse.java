// Stands in for the search platform's REST client: the answer of a call, with its entity or error.
package com.ixsadex.apollo.client.response;

import com.ixsadex.apollo.common.error.RESTError;

public class FusionResponse {

  private final Object entity;
  private final RESTError error;

  public FusionResponse(Object entity, RESTError error) {
    this.entity = entity;
    this.error = error;
  }

  public void throwIfFailed() throws RESTError {
    if (error != null) {
      throw error;
    }
  }
}
