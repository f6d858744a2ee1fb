package com.ixsadex.apollo.parsing;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.util.List;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emitter which also emits the parser context metadata as fields in the document.
 */
public class MetadataEnabledDocumentEmitter implements BiFunction<PipelineDocument, ParserContext, PipelineDocument> {
  private static final Logger logger = LoggerFactory.getLogger(MetadataEnabledDocumentEmitter.class);

  private final String idSourceField;
  private final boolean copyDocument;

  /**
   * @param idSourceField the name of the field whose first value, when equal to the document's ID, marks the ID as already set.
   */
  public MetadataEnabledDocumentEmitter(final String idSourceField) {
    this(idSourceField, true);
  }

  /**
   * @param idSourceField the name of the field whose first value, when equal to the document's ID, marks the ID as already set.
   * @param copyDocument if true a copy of the input document will be used and it will be returned, else the original doc will be modified and returned
   */
  public MetadataEnabledDocumentEmitter(final String idSourceField, final boolean copyDocument) {
    this.idSourceField = idSourceField;
    this.copyDocument = copyDocument;
  }

  /**
   * Appends the Parser Metadata to the input document.
   *
   * @param inputDocument the {@link PipelineDocument} to which the parser metadata is added
   * @param ctx the ParserCtx with the previously parsed fields
   * @return the modified document
   */
  @Override
  public PipelineDocument apply(PipelineDocument inputDocument, ParserContext ctx) {
    // When copyDocument is false, the caller's document is changed in place and is also the
    // returned object.
    PipelineDocument doc = copyDocument ? inputDocument.copyOf() : inputDocument;

    ctx.forEachNonInternal((k, vs) -> {
      String type = ParserContext.PRIMARY_PARSER_FIELDS.get(k);

      // Keys missing from PRIMARY_PARSER_FIELDS are typed as "s" in the parser field name.
      if (type == null) {
        type = "s";
      }

      // Set $k$ to the document metadata
      // Set parser.$k$.type to the pipeline document

      if (k.equalsIgnoreCase("absolute_resource_name")) {
        // This key takes its value from the context getter, not from the last collected value.
        doc.addMetadata(k, ctx.getAbsoluteResourceName());
        doc.addField(PipelineDocument.metadataKey("parser", k, type), ctx.getAbsoluteResourceName());
      } else {
        // Only the last value of each key is kept. String.valueOf turns a missing value into the
        // text "null".
        doc.addMetadata(k, String.valueOf(ctx.getLast(k)));
        doc.addField(PipelineDocument.metadataKey("parser", k, type), String.valueOf(ctx.getLast(k)));
      }
    });

    boolean hasSourceId = false;
    String docId = doc.getId();
    String idFieldValue = (String) doc.getFirstFieldValue(idSourceField);

    // The ID counts as already set only when the field name, its first value and the document ID
    // are all non-empty and equal.
    if (!(Strings.isNullOrEmpty(idSourceField) || Strings.isNullOrEmpty(idFieldValue) || Strings.isNullOrEmpty(docId))) {
      hasSourceId = docId.equals(idFieldValue);
    }

    // With no "id-field" in the context, idField is empty. Otherwise only the first listed name is
    // used.
    String idField = (ctx.get("id-field") == null) ? "" : String.valueOf(((List<?>) ctx.get("id-field")).get(0));
    String prefix = null;
    // A non-empty metadata value wins over the field value of the same name.
    if (StringUtils.isNotEmpty(doc.getMetadata(idField))) {
      prefix = doc.getMetadata(idField);
    } else if (doc.getFirstFieldValue(idField) != null) {
      prefix = String.valueOf(doc.getFirstFieldValue(idField));
    }

    if (!hasSourceId) {
      if (prefix != null) {
        // For example, prefix "p" with ID "d" gives "p#d". With no ID, the result is just "p".
        doc.setId((docId == null) ? prefix : prefix + "#" + docId);
      } else if (docId == null && !idField.isEmpty()) {
        // This warns only when an id field was configured. Without one, a null ID is left as it
        // is.
        logger.warn("Cannot set id as both metadata and pipeline field for " + idField + ", are empty");
      }
    }

    return doc;
  }
}
