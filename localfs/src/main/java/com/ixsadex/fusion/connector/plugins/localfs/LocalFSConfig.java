/*
 * Declares the configuration schema for the local file system connector. It has two required
 * values, a properties block and a parser id, and the annotations supply the schema's title,
 * description and category.
 */
package com.ixsadex.fusion.connector.plugins.localfs;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.support.fs.config.FSProperties;
import com.ixsadex.fusion.schema.SchemaAnnotations;

@SchemaAnnotations.RootSchema(
    title = "File System (v2)",
    description = "Connector for file systems",
    category = "File System"
)
public interface LocalFSConfig extends ConnectorConfig<LocalFSConfig.Properties> {

  @SchemaAnnotations.Property(required = true)
  @Override
  Properties properties();

  @SchemaAnnotations.Property(required = true)
  String parserId();

  /**
   * Combines the base file system settings with the size, name pattern, depth and item-count limit
   * settings into one properties type.
   */
  interface Properties extends FSProperties, SizeLimitConfig, NamePatternConfig, DepthLimitConfig, MaximumItemLimitConfig {

  }
}
