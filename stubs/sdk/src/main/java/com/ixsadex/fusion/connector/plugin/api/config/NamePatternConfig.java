// Stands in for the connector SDK: a config's file extensions and regexes that limit which items are fetched.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.Set;

public interface NamePatternConfig extends Model {

  @Property(title = "Name Patterns")
  Properties namePatternConfig();

  @ObjectSchema(title = "Name Patterns")
  interface Properties extends Model {
    @Property(title = "Included file extensions", description = "If set, only items with these extensions are fetched.", order = 1)
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> includedFileExtensions();

    @Property(title = "Excluded file extensions", order = 2)
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> excludedFileExtensions();

    @Property(title = "Inclusive regexes", description = "If set, only items whose name matches one of them are fetched.", order = 3)
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> inclusiveRegexes();

    @Property(title = "Exclusive regexes", description = "Items whose name matches one of them are skipped.", order = 4)
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> exclusiveRegexes();

    @Property(title = "Regex cache size", hints = "hidden", order = 5)
    @NumberSchema(defaultValue = 10000, minimum = 0)
    Integer regexCacheSize();
  }
}
