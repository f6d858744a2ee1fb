/*
 * Base for response models, binding the type name from either "objectType" or "_ObjectType_".
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class ObjectType {
  @JsonProperty("objectType")
  @JsonAlias({"_ObjectType_"})
  public String objectType;

  protected ObjectType() {
  }
}
