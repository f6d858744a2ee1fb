/*
 * Immutable checkpoint record for one site collection, started through three static builder
 * overloads that seed it from a site collection crawl input, an earlier checkpoint or a
 * confirmation. The nested builder's build() always recomputes inputId, so any id set on the
 * builder is replaced. toCheckpoint passes the record to CheckpointHelper to expose it as a
 * TypedCheckpoint.
 */
package com.ixsadex.connector.plugins.sharepoint.input;

import com.ixsadex.connector.plugins.sharepoint.input.sites.SiteCollectionCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Checkpoint input for a site collection; its id is built from the web application host
 * and the site collection object identity.
 */
@Value
@Builder(builderMethodName = "")
@Accessors(fluent = true)
public final class CheckPointInput implements SharePointInput {

  String inputId;
  String parentId;
  String webAppId;

  String changeToken;
  String webApplicationUrl;
  String siteCollectionUrl;
  String siteCollectionObjectIdentity;
  String siteGuid;

  public SiteCollectionCrawlInput siteCollectionInput;

  public TypedCheckpoint toCheckpoint() {
    return CheckpointHelper.toCheckpoint(this);
  }

  /**
   * Seeds from a crawl input. siteCollectionObjectIdentity, siteGuid and changeToken stay unset,
   * so if the identity is not set before build(), String.format writes the text null into the id.
   */
  public static CheckPointInputBuilder builder(SiteCollectionCrawlInput input) {
    return new CheckPointInputBuilder()
        .webAppId(input.webAppId())
        .webApplicationUrl(input.webApplication())
        .siteCollectionUrl(input.siteCollectionURL())
        .siteCollectionInput(input)
        .parentId(input.inputId());
  }

  /**
   * Copies every site collection field except changeToken and makes the given checkpoint the
   * parent.
   */
  public static CheckPointInputBuilder builder(CheckPointInput input) {
    return new CheckPointInputBuilder()
        .webAppId(input.webAppId())
        .parentId(input.inputId())
        .webApplicationUrl(input.webApplicationUrl())
        .siteGuid(input.siteGuid)
        .siteCollectionObjectIdentity(input.siteCollectionObjectIdentity())
        .siteCollectionInput(input.siteCollectionInput())
        .siteCollectionUrl(input.siteCollectionUrl());
  }

  /**
   * Checkpoint after a confirmation: it keeps the change token and the site collection URL, but the
   * site GUID is not copied.
   */
  public static CheckPointInputBuilder builder(ConfirmationInput input) {
    // webAppId is taken from the confirmation itself, but parentId is the wrapped checkpoint's id,
    // so the new checkpoint sits under the checkpoint that was confirmed.
    return new CheckPointInputBuilder()
        .webAppId(input.webAppId())
        .parentId(input.checkPointInput().inputId())
        .webApplicationUrl(input.checkPointInput().webApplicationUrl())
        .siteCollectionObjectIdentity(input.checkPointInput().siteCollectionObjectIdentity())
        .siteCollectionInput(input.checkPointInput().siteCollectionInput())
        .siteCollectionUrl(input.checkPointInput().siteCollectionUrl())
        .changeToken(input.checkPointInput().changeToken());
  }

  /**
   * Lombok supplies this builder's fields and setters; the hand-written build() below takes the
   * place of the generated one.
   */
  public static class CheckPointInputBuilder {

    public CheckPointInput build() {
      String hostname = SharePointURIs.getHostname(webApplicationUrl);
      // For example, a hostname of sp.example.com and identity 4f2a give
      // checkpoint_sp.example.com_4f2a, so checkpoints for the same site collection share an id
      // whatever their change token.
      this.inputId(String.format(
          "checkpoint_%s_%s",
          hostname, siteCollectionObjectIdentity));
      return new CheckPointInput(
          inputId,
          parentId,
          webAppId,
          changeToken,
          webApplicationUrl,
          siteCollectionUrl,
          siteCollectionObjectIdentity,
          siteGuid,
          siteCollectionInput);
    }
  }
}
