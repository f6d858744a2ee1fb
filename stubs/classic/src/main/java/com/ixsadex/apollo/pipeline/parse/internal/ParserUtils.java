// Stands in for the search platform's parser helpers: media type detection (Tika's detector) and a stage's
// error handling.
package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ErrorHandling;
import com.ixsadex.apollo.pipeline.parse.api.MarkableError;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParserUtils {
  private static final Logger logger = LoggerFactory.getLogger(ParserUtils.class);
  private static final Detector DETECTOR = new DefaultDetector();

  private ParserUtils() {
  }

  /**
   * The media type Tika detects from the first bytes and the resource name; with nullIfUnknown, null instead of
   * application/octet-stream.
   */
  public static MediaType detectMediaType(byte[] peek, ParserContext context, boolean nullIfUnknown) {
    Metadata metadata = new Metadata();
    metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, context.getResourceName());
    try {
      MediaType type = DETECTOR.detect(new ByteArrayInputStream(peek), metadata);
      return nullIfUnknown && MediaType.OCTET_STREAM.equals(type) ? null : type;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Counts the error in the meter "parser.errors", then as the handling says: FAIL throws it, MARK emits a document
   * with the field "parsing" ("failed: MESSAGE") and what a MarkableError adds, LOG logs it, IGNORE drops it.
   */
  public static void handleError(ErrorHandling handling, ParserContext context, Emitter emitter, MetricRegistry metrics,
      Exception error) throws IOException {
    metrics.meter("parser.errors").mark();
    switch (handling) {
      case FAIL:
        throw error instanceof IOException ? (IOException) error : new IOException(error);
      case MARK:
        PipelineDocument document = new PipelineDocument();
        document.addField("parsing", "failed: " + error.getMessage());
        if (error instanceof MarkableError) {
          ((MarkableError) error).accept(document);
        }
        emitter.emitDocument(document, context);
        break;
      case LOG:
        logger.warn("Parsing {} failed", context.getAbsoluteResourceName(), error);
        break;
      default:
        break;
    }
  }
}
