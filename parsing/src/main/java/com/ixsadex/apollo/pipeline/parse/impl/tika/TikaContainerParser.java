/*
 * Parses a stream by sending it to a tika-server container and emitting the documents it returns.
 * isParseable decides by media type in a fixed order: the include list accepts first, then the
 * exclude list rejects, then images are rejected unless enabled, and the rest must be in Tika's
 * supported list. parse requires async parsing to be enabled and makes one client call. Each
 * returned document is then either reported as an error, emitted on its own, or renamed and merged
 * into a single document that is emitted after the loop. The record number advances per emitted
 * document only for multi-document replies under split handling.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.MarkableError;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.TikaContainerParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.config.AsyncParsingConfiguration;
import com.ixsadex.apollo.pipeline.parse.impl.tika.container.TikaContainerClient;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParserDiscoveryAnnotation(type = TikaContainerParserStageConfig.TYPE)
public class TikaContainerParser implements Parser<TikaContainerParserStageConfig> {
  private static final Logger logger = LoggerFactory.getLogger(TikaContainerParser.class);
  private static final String TIKA_HANDLER_LOCATION_FIELD = "tikaHandlerLocation";
  private static final String PARSING_FIELD = "parsing";
  /**
   * Any field whose name starts with this prefix marks a returned document as failed.
   */
  private static final String TIKA_EXCEPTION_FIELD = "X-TIKA:EXCEPTION";

  /**
   * The shared list from TikaParser, also returned as this parser's default media types.
   */
  private final List<String> supportedMediaTypes;
  private final TikaContainerClient containerClient;
  private final AsyncParsingConfiguration asyncParsingConfiguration;
  private final MetricRegistry metricRegistry;

  public TikaContainerParser(TikaContainerClient containerClient, AsyncParsingConfiguration asyncParsingConfiguration, MetricRegistry metricRegistry) {
    this.asyncParsingConfiguration = asyncParsingConfiguration;
    this.metricRegistry = metricRegistry;
    supportedMediaTypes = TikaParser.getMediaTypesSingleton();
    this.containerClient = containerClient;
  }

  @Override
  public boolean isParseable(byte[] peek, ParserContext context, TikaContainerParserStageConfig stageConfig) {
    // The declared content type wins when present; otherwise the type detected from the peeked
    // bytes is used, and that can be null.
    MediaType mt = context.getContentType().map(MediaType::parse).orElse(ParserUtils.detectMediaType(peek, context, false));
    if (mt == null) {
      return false;
    }

    List<String> includeTypes = stageConfig.getMediaTypes();
    // The include list is checked first, so an included type is accepted even if it is also
    // excluded or is an image.
    if (!includeTypes.isEmpty() && matchingType(includeTypes, mt)) {
      return true;
    }

    List<String> excludeTypes = stageConfig.getExcludeContentTypes();
    if (!excludeTypes.isEmpty() && matchingType(excludeTypes, mt)) {
      return false;
    }

    // For example, "image/png" is rejected here when includeImages is false, unless the include
    // list already accepted it.
    if (!stageConfig.isIncludeImages() && "image".equalsIgnoreCase(mt.getType())) {
      return false;
    }

    // The base type drops parameters, so "text/html; charset=UTF-8" is looked up as "text/html".
    return supportedMediaTypes.contains(mt.getBaseType().toString());
  }

  private boolean matchingType(List<String> excludedTypes, MediaType mt) {
    javax.ws.rs.core.MediaType mediaType = javax.ws.rs.core.MediaType.valueOf(mt.getBaseType().toString());
    if (!excludedTypes.isEmpty()) {
      for (String excludedType : excludedTypes) {
        javax.ws.rs.core.MediaType excludedMediaType = javax.ws.rs.core.MediaType.valueOf(excludedType);

        if (mediaType.isCompatible(excludedMediaType)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean parse(final InputStream inputStream, ParserContext context, TikaContainerParserStageConfig parserConfig, Emitter emitter) throws IOException {
    // Fails the whole call instead of going through the stage error handling.
    if (!asyncParsingConfiguration.isEnabled()) {
      throw new IOException("Apache Tika container is not supported when async-parsing is NOT enabled");
    }
    List<PipelineDocument> response;
    try {
      // A single request returns the list of documents tika-server produced for the stream.
      response = containerClient.rmetaBody(parserConfig, inputStream);
      logger.info("tika-server parser returned {} documents", response.size());

    } catch (TikaContainerClient.TikaContainerRequestException e) {
      // Request failures propagate unchanged to the caller, whereas parsing failures below go
      // through the stage error handling and make parse return false.
      throw e;
    } catch (TikaContainerClient.TikaContainerParsingException e) {
      IOException wrapperException = new IOException("The tika-server reported a problem while parsing document=%s".formatted(context.getResourceName()), e);
      ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, wrapperException);
      return false;
    }

    // For example, three returned documents under split handling advance the record number three
    // times. A single document, or merge or skip handling, leaves it unchanged.
    boolean incrementRecord = response.size() > 1 && splitDocuments(parserConfig);
    // Counts only the merged children: it supplies each child's index and also decides whether the
    // merged document is emitted.
    AtomicInteger childCounter = new AtomicInteger(0);
    PipelineDocument mergedDoc = new PipelineDocument();

    for (PipelineDocument pipelineDocument : response) {
      // A failed document is handed to the error handling and skipped. It takes no child index, so
      // if every document fails under merge handling, nothing is emitted.
      if (hasTikaExceptionField(pipelineDocument)) {
        logger.warn("Document has tika exception field, resource: {}", context.getAbsoluteResourceName());
        TikaContainerParsingErrorException exception = new TikaContainerParsingErrorException(
            "tika-server returned an error while parsing document=%s".formatted(context.getResourceName()), pipelineDocument
        );
        ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, exception);
        continue;
      }

      PipelineDocument updatedDoc = pipelineDocument;

      // Prefix the fields of each embedded document with its child index and collect them into one document
      if (TikaContainerParserStageConfig.EmbeddedDocumentHandling.MERGE_DOCUMENTS.equals(parserConfig.embeddedDocumentHandling())) {
        // getAndIncrement gives the indices 0, 1, 2 and so on to the successful documents, in
        // reply order.
        updatedDoc = buildMergedDocument(pipelineDocument, childCounter.getAndIncrement());
        for (String fieldName : updatedDoc.getFieldNames()) {
          for (PipelineField pipelineField : updatedDoc.getFields(fieldName)) {
            mergedDoc.addField(pipelineField);
          }
        }
        continue;
      }

      emit(updatedDoc, context, emitter, incrementRecord);
    }
    // In merge mode incrementRecord is always false, because splitDocuments returned false, so the
    // merged document keeps the current record number.
    if (childCounter.get() > 0) {
      emit(mergedDoc, context, emitter, incrementRecord);
    }
    // Returns true even when some returned documents were reported as errors.
    return true;
  }

  /**
   * Each source field is renamed with the child index, for example child 0's "title" becomes
   * "child_0_title". Only names and values are copied, not hints or other field attributes. The
   * renamed fields are collected into one document that is emitted once.
   */
  private PipelineDocument buildMergedDocument(PipelineDocument originalPipelineDocument, int childIndex) {
    // A fresh document, so no ID, metadata or hints carry over from the returned document.
    PipelineDocument output = new PipelineDocument();

    // Preserve all the fields in the document, but renaming them with a prefix holding the child index
    for (String fieldName : originalPipelineDocument.getFieldNames()) {
      for (PipelineField pipelineField : originalPipelineDocument.getFields(fieldName)) {

        // For example, child 2's "title" becomes "child_2_title". Each value of a multi-valued
        // field becomes its own field under the same prefixed name.
        String prefixedFieldName = "child_%s_%s".formatted(childIndex, fieldName);
        PipelineField updatedField = new PipelineField(prefixedFieldName, pipelineField.getValue());

        output.addField(updatedField);
      }
    }

    return output;
  }

  private void emit(PipelineDocument doc, ParserContext context, Emitter emitter, boolean incrementRecord) {
    // when a reply holds several documents, the record number is incremented for each emitted one
    if (incrementRecord) {
      context.incrementRecordNumber();
    }

    emitter.emitDocument(doc, context);
  }

  /**
   * Builds a placeholder document holding the resource location and a failure message built from
   * the exception, and emits it like any other document.
   */
  private void emitFailedDoc(ParserContext context, Exception e, Emitter emitter, boolean incrementRecord) {
    PipelineDocument doc = new PipelineDocument();

    doc.setField(TIKA_HANDLER_LOCATION_FIELD, context.getAbsoluteResourceName());
    doc.setHints(TIKA_HANDLER_LOCATION_FIELD, "type_string");

    // The field carries a "creator" attribute set to "tika-parser".
    doc.addField(PARSING_FIELD, "failed: (invalid/unrecognized format?) " + e.getMessage(), "creator", "tika-parser");
    doc.addHint(PARSING_FIELD, "type_string");

    logger.debug("emitting failed document: {}", context.getAbsoluteResourceName());
    emit(doc, context, emitter, incrementRecord);
  }

  private boolean hasTikaExceptionField(PipelineDocument document) {
    return !getErrorFieldNames(document).isEmpty();
  }

  /**
   * Prefix matching counts every field whose name begins with the exception key, not only an exact
   * match.
   */
  private Set<String> getErrorFieldNames(PipelineDocument document) {
    return document.getAllFieldNames().stream().filter(fieldName -> fieldName.startsWith(TIKA_EXCEPTION_FIELD)).collect(Collectors.toSet());
  }

  /**
   * Concatenates the first value of each error field with no separator, in the unspecified
   * iteration order of the collected Set.
   */
  private String extractErrorMessage(PipelineDocument document) {
    StringBuilder builder = new StringBuilder();
    getErrorFieldNames(document).forEach(s -> builder.append(document.getFirstFieldValue(s)));
    return builder.toString();
  }

  @Override
  public List<String> getDefaultMediaTypes() {
    return supportedMediaTypes;
  }

  /**
   * Only SPLIT_DOCUMENTS returns true; merge and skip handling both return false.
   */
  private boolean splitDocuments(TikaContainerParserStageConfig parserConfig) {
    TikaContainerParserStageConfig.EmbeddedDocumentHandling embeddedDocumentHandling = parserConfig.embeddedDocumentHandling();
    return TikaContainerParserStageConfig.EmbeddedDocumentHandling.SPLIT_DOCUMENTS.equals(embeddedDocumentHandling);
  }

  /**
   * Carries the document tika-server returned with its exception fields, so that accept can copy
   * that content onto another document.
   */
  public static class TikaContainerParsingErrorException extends IOException implements MarkableError {

    private final PipelineDocument documentFromTikaServer;

    public TikaContainerParsingErrorException(String message, PipelineDocument documentFromTikaServer) {
      super(message);
      this.documentFromTikaServer = documentFromTikaServer;
    }

    @Override
    public void accept(PipelineDocument pipelineDocument) {
      // Only the first value of each field is copied, and every copied field is hinted
      // "type_string" whatever its original type.
      this.documentFromTikaServer.getAllFieldNames().forEach(fieldName -> {
        pipelineDocument.addField(fieldName, this.documentFromTikaServer.getFirstFieldValue(fieldName));
        pipelineDocument.addHint(fieldName, "type_string");
      });
    }
  }
}
