/*
 * Immutable record of the site-collection keys seen for one web application. It is built from
 * either a site-collections page input or an earlier checkpoint, and that source's id becomes the
 * parentId. toCheckpoint wraps it as a TypedCheckpoint aimed at the "content" phase, mirroring how
 * SharePointInput.toCandidate builds candidates.
 */
package com.ixsadex.connector.plugins.sharepoint.input;

import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Set;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public class SiteCollectionsCheckpointInput implements SharePointInput {
  private String inputId;
  private String parentId;
  private String webAppId;
  private String webApplication;
  private Set<String> siteCollections;

  public TypedCheckpoint toCheckpoint() {
    return toCheckpoint(this);
  }

  /**
   * Returns a fresh anonymous view whose getters read through to the given input. Its metadata is
   * that input's toItemMetadata consumer.
   */
  private static TypedCheckpoint toCheckpoint(SiteCollectionsCheckpointInput siteCollectionsInput) {
    return new TypedCheckpoint() {
      @Override
      public String getId() {
        return siteCollectionsInput.inputId();
      }

      @Override
      public String parentId() {
        return siteCollectionsInput.parentId();
      }

      @Override
      public String targetPhase() {
        return "content";
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return siteCollectionsInput.toItemMetadata();
      }
    };
  }

  /**
   * Both overloads copy the same three fields and leave siteCollections for the caller to set
   * before build().
   */
  public static SiteCollectionsCheckpointInputBuilder builder(SiteCollectionsPageInput input) {
    return new SiteCollectionsCheckpointInputBuilder()
        .parentId(input.inputId())
        .webAppId(input.webAppId())
        .webApplication(input.webApplication());
  }

  public static SiteCollectionsCheckpointInputBuilder builder(SiteCollectionsCheckpointInput input) {
    return new SiteCollectionsCheckpointInputBuilder()
        .parentId(input.inputId())
        .webAppId(input.webAppId())
        .webApplication(input.webApplication());
  }

  public static class SiteCollectionsCheckpointInputBuilder {
    public SiteCollectionsCheckpointInput build() {
      // Every checkpoint gets the same constant id, whatever its web application or set. format
      // with no arguments returns the literal unchanged, and any inputId set earlier is
      // overwritten.
      this.inputId(String.format("site-collections-checkpoint"));
      return new SiteCollectionsCheckpointInput(this.inputId, this.parentId, this.webAppId, this.webApplication, this.siteCollections);
    }
  }
}
