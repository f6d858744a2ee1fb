// Stands in for the connector SDK: a document with a content stream (ctx.newContent(id, stream)).
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

public interface Content {

  interface Emitter {
    void emit();
  }
}
