/*
 * Declares the regex filter config as a schema model; RegexChecker reads both sets through
 * orEmpty, so a null set acts like the empty default.
 */
package com.ixsadex.fusion.connector.checker.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

import java.util.Set;

/**
 * Config mixin read by the RegexChecker.
 */
public interface RegexConfig extends Model {
  @Property
  Properties regexConfig();

  @ObjectSchema(title = "Regex filters", description = "Regular expressions an item's name or path must match whole.")
  interface Properties extends Model {
    /**
     * Each entry is turned into a matcher used with matches, so a regex must cover the whole name,
     * not just part of it.
     */
    @Property(title = "Inclusive regexes", description = "If any are set, only items matching one of them are fetched.", order = 1)
    @ArraySchema(defaultValue = "[]")
    Set<String> inclusiveRegexes();

    @Property(title = "Exclusive regexes", description = "Items matching any of these are skipped.", order = 2)
    @ArraySchema(defaultValue = "[]")
    Set<String> exclusiveRegexes();
  }
}
