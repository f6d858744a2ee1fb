// Stands in for the search platform's parser API: the config every parser stage has (id, error handling, the
// media types it is asked to parse).
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public abstract class ParserStageConfig {
  private final String id;
  private final ErrorHandling errorHandling;
  private List<String> mediaTypes = List.of();

  /**
   * Without error handling, errors are logged.
   */
  protected ParserStageConfig(String id, ErrorHandling errorHandling) {
    this.id = id;
    this.errorHandling = errorHandling == null ? ErrorHandling.LOG : errorHandling;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("errorHandling")
  public ErrorHandling getErrorHandling() {
    return errorHandling;
  }

  @JsonProperty("mediaTypes")
  public List<String> getMediaTypes() {
    return mediaTypes;
  }

  @JsonProperty("mediaTypes")
  public void setMediaTypes(List<String> mediaTypes) {
    this.mediaTypes = mediaTypes == null ? List.of() : mediaTypes;
  }
}
