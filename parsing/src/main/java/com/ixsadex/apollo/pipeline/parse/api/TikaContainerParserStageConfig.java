/*
 * Holds the settings of the tika-server container parser stage, which Jackson builds from JSON
 * through the annotated constructor. Absent settings get defaults there: images off, no excluded
 * content types, and split handling of embedded documents. The nested enum is written in lower
 * case and read back without regard to case, and any unknown value falls back to splitting. The
 * parser reads these values through the getters to choose which media types it accepts and how it
 * emits the documents that tika-server returns.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JSON type name is the TYPE constant, which is the same constant the parser's discovery
 * annotation uses, so the two stay tied together.
 */
@JsonTypeName(TikaContainerParserStageConfig.TYPE)
@Annotations.Schema(type = "tika", title = "Apache Tika Container Parser", description = "Parse documents using the tika-server container 'only when async-parsing is configured.' "
    + "This parser is a wrapper around the tika-server REST API. It sends the document to the tika-server container and receives the parsed content.")
public class TikaContainerParserStageConfig extends ParserStageConfig {
  /**
   * Static, so the nested enum's static forValue method can log through it.
   */
  private static final Logger logger = LoggerFactory.getLogger(TikaContainerParserStageConfig.class);

  public static final String TYPE = "tika-container";
  public static final String INCLUDE_IMAGES = "includeImages";
  public static final String EXCLUDE_CONTENT_TYPES = "excludeContentTypes";
  public static final String EMBEDDED_DOCUMENT_HANDLING = "embeddedDocumentHandling";

  /**
   * When false, the parser rejects any media type whose top-level type is "image", unless the
   * stage's include list matched it first.
   */
  @Annotations.SchemaProperty(title = "Include images", name = INCLUDE_IMAGES, defaultValue = "false")
  private boolean includeImages;

  @Annotations.SchemaProperty(title = "Content types to exclude", name = EXCLUDE_CONTENT_TYPES, description = "List of content types to exclude from parsing")
  @Annotations.StringProperty(minLength = 1)
  private List<String> excludeContentTypes;

  @Annotations.SchemaProperty(title = "Embedded document handling", name = EMBEDDED_DOCUMENT_HANDLING, description = "Controls the handling of embedded documents: generate a different one each time, merge all in a single document or skip embedded documents", defaultValue = "split_documents")
  private EmbeddedDocumentHandling embeddedDocumentHandling;

  @JsonCreator
  public TikaContainerParserStageConfig(@JsonProperty("id") String id,
      @JsonProperty(INCLUDE_IMAGES) Boolean includeImages,
      @JsonProperty(EXCLUDE_CONTENT_TYPES) List<String> excludeContentTypes,
      @JsonProperty(EMBEDDED_DOCUMENT_HANDLING) EmbeddedDocumentHandling embeddedDocumentHandling,
      @JsonProperty("errorHandling") ErrorHandling errorHandling) {
    super(id, errorHandling);

    // The boxed Boolean lets an absent JSON property arrive as null, and that null is mapped to
    // false here.
    this.includeImages = (includeImages == null) ? false : includeImages;
    this.embeddedDocumentHandling = embeddedDocumentHandling == null ? EmbeddedDocumentHandling.SPLIT_DOCUMENTS : embeddedDocumentHandling;
    // An empty list, rather than null, lets the parser call isEmpty on it without a null check.
    this.excludeContentTypes = excludeContentTypes == null ? Collections.emptyList() : excludeContentTypes;
  }

  @JsonProperty(INCLUDE_IMAGES)
  public boolean isIncludeImages() {
    return includeImages;
  }

  /**
   * This setter is hidden from Jackson, so JSON can set the value only through the constructor.
   */
  @JsonIgnore
  @VisibleForTesting
  public void setIncludeImages(boolean includeImages) {
    this.includeImages = includeImages;
  }

  @JsonProperty(EXCLUDE_CONTENT_TYPES)
  public List<String> getExcludeContentTypes() {
    return excludeContentTypes;
  }

  @JsonIgnore
  public void setEmbeddedDocumentHandling(EmbeddedDocumentHandling embeddedDocumentHandling) {
    this.embeddedDocumentHandling = embeddedDocumentHandling;
  }

  /**
   * The accessor has no "get" or "is" prefix, so this annotation is what makes Jackson write the
   * value under its property name.
   */
  @JsonProperty(EMBEDDED_DOCUMENT_HANDLING)
  public EmbeddedDocumentHandling embeddedDocumentHandling() {
    return embeddedDocumentHandling;
  }

  @Override
  public String toString() {
    return "TikaContainerParserStageConfig{" +
        "includeImages=" + includeImages +
        ", excludeContentTypes=" + excludeContentTypes +
        ", embeddedDocumentHandling=" + embeddedDocumentHandling +
        '}';
  }


  /**
   * The lower-case strings produced by toString are the values accepted in JSON.
   */
  public enum EmbeddedDocumentHandling {

    /**
     * Each embedded document will be sent as a separated {@link  com.ixsadex.apollo.common.pipeline.PipelineDocument}.
     */
    SPLIT_DOCUMENTS,
    /**
     * Embedded documents will be merged into one {@link  com.ixsadex.apollo.common.pipeline.PipelineDocument}
     */
    MERGE_DOCUMENTS,
    /**
     * Embedded documents will be skipped.
     */
    SKIP_EMBEDDED_DOCUMENTS;

    /**
     * Matching ignores case against the lower-case names, so "MERGE_documents" gives
     * MERGE_DOCUMENTS, while any text that matches no constant is logged and becomes
     * SPLIT_DOCUMENTS instead of failing deserialization.
     */
    @JsonCreator
    public static EmbeddedDocumentHandling forValue(String value) {
      for (EmbeddedDocumentHandling embeddedDocumentHandling : EmbeddedDocumentHandling.values()) {
        if (embeddedDocumentHandling.toString().equalsIgnoreCase(value)) {
          return embeddedDocumentHandling;
        }
      }
      logger.warn("Unknown SplitDocumentHandling type: [{}]. Using default value", value);
      return SPLIT_DOCUMENTS;
    }

    /**
     * Serializes each constant as its lower-cased name, for example "skip_embedded_documents",
     * which forValue reads back to the same constant.
     */
    @JsonValue
    @Override
    public String toString() {
      return super.toString().toLowerCase();
    }
  }
}
