// Stands in for the search platform's parser API: an error that writes what it knows into the document that marks
// the failed resource.
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

public interface MarkableError {

  void accept(PipelineDocument document);
}
