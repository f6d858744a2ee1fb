package com.ixsadex.fusion.connector.checker.input;

/**
 * The MIME type a MIME type checker reads.
 */
@FunctionalInterface
public interface MimeTypeCheckerInput extends CheckerInput {
  String getMimeType();
}
