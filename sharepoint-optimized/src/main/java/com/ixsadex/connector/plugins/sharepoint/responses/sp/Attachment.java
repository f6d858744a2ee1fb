/*
 * Model of one attachment entry with its object identity, file name and server-relative URL.
 * Jackson fills the public fields by name and the private identity through its annotation.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPObjectIdentity;

public class Attachment extends ObjectType {
  /**
   * Reads the identity from either "objectIdentity" or "_ObjectIdentity_" and writes it back as
   * "objectIdentity".
   */
  @JsonProperty("objectIdentity")
  @JsonAlias({"_ObjectIdentity_"})
  private SPObjectIdentity objectIdentity;
  public String fileName;
  public String serverRelativeUrl;

  private Attachment() {
  }

  public SPObjectIdentity objectIdentity() {
    return objectIdentity;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("objectIdentity", objectIdentity)
        .add("fileName", fileName)
        .add("serverRelativeUrl", serverRelativeUrl)
        .toString();
  }
}
