// Stands in for the search platform's parser API: what a parser stage does with a resource it fails on.
package com.ixsadex.apollo.pipeline.parse.api;

public enum ErrorHandling {
  /** Drop the resource. */
  IGNORE,
  /** Log the error and drop the resource. */
  LOG,
  /** Emit a document that marks the failed resource. */
  MARK,
  /** Fail the parse. */
  FAIL
}
