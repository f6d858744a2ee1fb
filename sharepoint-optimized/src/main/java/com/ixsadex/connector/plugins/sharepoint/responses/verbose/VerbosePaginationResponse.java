/*
 * Unwraps the "d" object of a verbose JSON reply into one page of items. results() and
 * hasNextPage() treat a missing "d" as an empty last page.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class VerbosePaginationResponse<T> {

  @JsonProperty("d")
  private PaginatedResponse<T> response;

  public List<T> results() {
    return Optional.ofNullable(response)
        .map(PaginatedResponse::getValue)
        .orElse(Collections.emptyList());
  }

  public boolean hasNextPage() {
    return Optional.ofNullable(response)
        .map(PaginatedResponse::getNextLink)
        .map(link -> !link.isBlank())
        .orElse(false);
  }

  /**
   * Unlike the two methods above, this reads response directly, so it needs a "d" object to be
   * present; call it after hasNextPage() returns true.
   */
  public String getNextLink() {
    return response.getNextLink();
  }
  
}
