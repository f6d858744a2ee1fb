/*
 * Holds one page of a verbose JSON reply: the "results" items and the "__next" link to the
 * following page.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

@Getter
public class PaginatedResponse<T> {

  @JsonProperty("results")
  private List<T> value;

  @JsonProperty("__next")
  private String nextLink;

}
