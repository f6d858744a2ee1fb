// Stands in for the search platform's parser API: receives each document a parser produces.
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

public interface Emitter {

  void emitDocument(PipelineDocument document, ParserContext context);
}
