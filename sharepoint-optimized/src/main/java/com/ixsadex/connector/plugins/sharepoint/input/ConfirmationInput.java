/*
 * Immutable confirmation record wrapping a CheckPointInput. One builder overload starts from a
 * checkpoint and makes it the parent; the other copies a confirmation, keeping its parent and
 * failCrawlTime. build() always derives inputId from the wrapped checkpoint.
 */
package com.ixsadex.connector.plugins.sharepoint.input;

import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Confirmation input that follows a checkpoint input.
 */
@Value
@Builder(builderMethodName = "")
@Accessors(fluent = true)
public final class ConfirmationInput implements SharePointInput {

  String inputId;
  String parentId;
  String webAppId;
  long failCrawlTime;

  CheckPointInput checkPointInput;

  public TypedCheckpoint toCheckpoint() {
    return CheckpointHelper.toCheckpoint(this);
  }


  /**
   * failCrawlTime is not set here, so it stays 0.
   */
  public static ConfirmationInputBuilder builder(CheckPointInput input) {
    return new ConfirmationInputBuilder()
        .webAppId(input.webAppId())
        .parentId(input.inputId())
        .checkPointInput(input);
  }

  public static ConfirmationInputBuilder builder(ConfirmationInput input) {
    return new ConfirmationInputBuilder()
        .webAppId(input.webAppId())
        .parentId(input.parentId())
        .failCrawlTime(input.failCrawlTime())
        .checkPointInput(input.checkPointInput());
  }

  public static class ConfirmationInputBuilder {

    public ConfirmationInput build() {
      // checkPointInput must be set before build(), since it is dereferenced here.
      String hostname = SharePointURIs.getHostname(checkPointInput.webApplicationUrl());
      // Host sp.example.com, webAppId w1 and URL /sites/hr give
      // confirmation_sp.example.com_w1_/sites/hr.
      this.inputId(String.format(
          "confirmation_%s_%s_%s",
          hostname,
          checkPointInput.webAppId(),
          checkPointInput.siteCollectionUrl()));
      return new ConfirmationInput(
          inputId,
          parentId,
          webAppId,
          failCrawlTime,
          checkPointInput);
    }
  }
}
