// Stands in for the search platform's parser API: a parser stage that turns a resource's bytes into documents.
package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Parser<T extends ParserStageConfig> {

  /**
   * Whether this stage parses the resource, judged from its first bytes and its context.
   */
  boolean isParseable(byte[] peek, ParserContext context, T stageConfig);

  /**
   * Parses the resource and emits its documents; false when it gave up on the resource.
   */
  boolean parse(InputStream inputStream, ParserContext context, T stageConfig, Emitter emitter) throws IOException;

  List<String> getDefaultMediaTypes();
}
