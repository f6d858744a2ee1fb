/*
 * Common contract for SharePoint crawl inputs. On top of GsonModel.TypedInput it adds a
 * web-application id and a parent id. Default methods adapt any input into a candidate for the
 * "content" phase or into a delete of itself.
 */
package com.ixsadex.connector.plugins.sharepoint.input;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

public interface SharePointInput extends GsonModel.TypedInput {

  String webAppId();

  String parentId();

  /**
   * Each call returns a new anonymous view whose getters read through to this input when they are
   * invoked. Its metadata is whatever this input's toItemMetadata returns.
   */
  default TypedCandidate toCandidate() {
    return new TypedCandidate() {
      @Override
      public String getId() {
        return SharePointInput.this.inputId();
      }

      @Override
      public String parentId() {
        return SharePointInput.this.parentId();
      }

      @Override
      public String targetPhase() {
        return "content";
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return SharePointInput.this.toItemMetadata();
      }
    };
  }

  /**
   * The delete is identified only by this input's id, and its query map is always empty.
   */
  default TypedDelete deleteCurrent() {
    return new TypedDelete() {
      @Override
      public Map<String, Object> query() {
        return Collections.emptyMap();
      }

      @Override
      public String getId() {
        return SharePointInput.this.inputId();
      }
    };
  }
}
