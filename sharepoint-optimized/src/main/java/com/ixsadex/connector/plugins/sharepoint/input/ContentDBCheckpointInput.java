/*
 * Holds one content database's checkpoint data and exposes it as a TypedCheckpoint aimed at the
 * "content" phase. Builders are seeded from a ContentDatabaseInput or an earlier checkpoint, and
 * build() derives the id from the parent id.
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
public class ContentDBCheckpointInput implements SharePointInput {

  String inputId;
  String parentId;
  String webAppId;
  String webApplication;
  String webContentSoapUrl;

  String contentDatabaseId;

  /**
   * Neither builder overload copies this set, so it stays null unless the caller sets it.
   */
  Set<String> siteCollections;

  public TypedCheckpoint toCheckpoint() {
    return toCheckpoint(this);
  }

  private static TypedCheckpoint toCheckpoint(ContentDBCheckpointInput input) {
    // The anonymous checkpoint reads the input's final fields on each call instead of copying
    // them.
    return new TypedCheckpoint() {
      @Override
      public String getId() {
        return input.inputId();
      }

      @Override
      public String parentId() {
        return input.parentId();
      }

      @Override
      public String targetPhase() {
        return "content";
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return input.toItemMetadata();
      }
    };
  }

  public static ContentDBCheckpointInputBuilder builder(ContentDatabaseInput input) {
    return new ContentDBCheckpointInputBuilder().parentId(input.inputId())
        .webAppId(input.webAppId())
        .webApplication(input.webApplication())
        .webContentSoapUrl(input.webContentSoapUrl())
        .contentDatabaseId(input.contentDatabaseId());
  }

  /**
   * Keeping the parent id gives the rebuilt checkpoint the same id: parent "db1" yields
   * "checkpoint_db1" again.
   */
  public static ContentDBCheckpointInputBuilder builder(ContentDBCheckpointInput input) {
    return new ContentDBCheckpointInputBuilder().parentId(input.parentId())
        .webAppId(input.webAppId())
        .webApplication(input.webApplication())
        .webContentSoapUrl(input.webContentSoapUrl())
        .contentDatabaseId(input.contentDatabaseId());
  }

  public static class ContentDBCheckpointInputBuilder {

    public ContentDBCheckpointInput build() {
      // the id is always derived from the parent id
      inputId(String.format("checkpoint_%s", parentId));
      return new ContentDBCheckpointInput(inputId, parentId, webAppId, webApplication,
          webContentSoapUrl, contentDatabaseId, siteCollections);
    }
  }
}
