/*
 * Declares the MIME type filter config as a schema model: one mixin property holding two string
 * sets, each defaulting to an empty array.
 */
package com.ixsadex.fusion.connector.checker.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

import java.util.Set;

/**
 * Config mixin read by the MimeTypeChecker.
 */
public interface MimeTypeConfig extends Model {
  @Property
  Properties mimeTypeProperties();

  @ObjectSchema(title = "MIME type filters", description = "MIME types to fetch or to skip.")
  interface Properties extends Model {
    /**
     * order 1 places this set ahead of the excluded set in the generated schema; with the empty
     * default no type is listed.
     */
    @Property(title = "Included MIME types", description = "If any are set, only items of these MIME types are fetched.", order = 1)
    @ArraySchema(defaultValue = "[]")
    Set<String> includedMimeTypes();

    @Property(title = "Excluded MIME types", description = "Items of these MIME types are skipped.", order = 2)
    @ArraySchema(defaultValue = "[]")
    Set<String> excludedMimeTypes();
  }
}
