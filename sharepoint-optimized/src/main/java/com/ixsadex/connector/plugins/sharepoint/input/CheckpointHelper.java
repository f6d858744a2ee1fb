/*
 * Adapts any SharePointInput to a TypedCheckpoint whose id, parent and metadata are read from the
 * input, with the target phase fixed to content.
 */
package com.ixsadex.connector.plugins.sharepoint.input;

import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

public class CheckpointHelper {

  public static TypedCheckpoint toCheckpoint(SharePointInput input) {
    // The anonymous class keeps a reference to input and reads it on each call rather than copying
    // values.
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
}
