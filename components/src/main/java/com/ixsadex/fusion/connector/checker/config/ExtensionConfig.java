/*
 * Declares the extension-filter config as a schema model: one mixin property holding two string
 * sets, each defaulting to an empty array.
 */
package com.ixsadex.fusion.connector.checker.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

import java.util.Set;

/**
 * Config mixin read by the ExtensionChecker.
 */
public interface ExtensionConfig extends Model {
  @Property
  Properties extensionConfig();

  @ObjectSchema(title = "File extension filters", description = "File extensions to fetch or to skip.")
  interface Properties extends Model {
    /**
     * order 1 places this set ahead of the excluded set in the generated schema; with the empty
     * default no extension is listed.
     */
    @Property(title = "Included file extensions", description = "If any are set, only files with these extensions are fetched.", order = 1)
    @ArraySchema(defaultValue = "[]")
    Set<String> includedFileExtensions();

    @Property(title = "Excluded file extensions", description = "Files with these extensions are skipped.", order = 2)
    @ArraySchema(defaultValue = "[]")
    Set<String> excludedFileExtensions();
  }
}
