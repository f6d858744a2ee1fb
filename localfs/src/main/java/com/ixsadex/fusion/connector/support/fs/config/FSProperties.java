/*
 * Configuration for the file system connector, joining the inherited size, name-pattern, depth and
 * item-count limits with seed paths and two flags; the annotations describe each property for the
 * configuration schema.
 */
package com.ixsadex.fusion.connector.support.fs.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

@SchemaAnnotations.ObjectSchema(title = "File System Properties")
public interface FSProperties
    extends ConnectorPluginProperties, SizeLimitConfig, NamePatternConfig, DepthLimitConfig, MaximumItemLimitConfig {
  /**
   * At least one path is required, and each must be non-empty; the fetcher emits these as its
   * first candidates.
   */
  @SchemaAnnotations.Property(
      title = "File Paths to crawl",
      description = "Set of initial paths to crawl.",
      required = true
  )
  @SchemaAnnotations.ArraySchema(minItems = 1)
  @SchemaAnnotations.StringSchema(minLength = 1)
  List<String> initialFilePaths();

  /**
   * Defaults to true; when on, each emitted item's metadata starts from a copy of the file's own
   * metadata.
   */
  @SchemaAnnotations.Property(
      title = "Add File Metadata",
      description = "Add information about documents found in the file system to the index, such as document owner, ACLs, etc."
  )
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  Boolean addFileMetadata();

  /**
   * Defaults to false; even when off, a directory's children are still crawled, and only the
   * directory's own document is left out.
   */
  @SchemaAnnotations.Property(
      title = "Index Directories",
      description = "When true, directory items are indexed as documents."
  )
  @SchemaAnnotations.BooleanSchema(defaultValue = false)
  Boolean includeDirectories();
}
