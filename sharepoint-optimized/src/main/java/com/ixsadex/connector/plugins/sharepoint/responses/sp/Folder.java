/*
 * Holds a folder's id and GUID from a JSON response; the id binds from either "Id" or "ID".
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Folder {

  @JsonProperty("Id")
  @JsonAlias({"ID"})
  public Long id;

  @JsonProperty("GUID")
  public String guid;

  @JsonProperty("__metadata")
  public Object metadata;

  @Override
  public String toString() {
    // The metadata field is left out of this text.
    return "Folder{"
        + ", id=" + id
        + ", guid='" + guid + '\''
        + '}';
  }
}
