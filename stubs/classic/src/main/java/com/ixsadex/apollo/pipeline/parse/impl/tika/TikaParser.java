// Stands in for the search platform's Tika parser stage: only its list of the media types that the Tika parsers
// on the class path support.
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.util.List;

import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;

public final class TikaParser {
  private static List<String> mediaTypes;

  private TikaParser() {
  }

  public static synchronized List<String> getMediaTypesSingleton() {
    if (mediaTypes == null) {
      mediaTypes = new AutoDetectParser().getSupportedTypes(new ParseContext()).stream()
          .map(type -> type.getBaseType().toString()).sorted().distinct().toList();
    }
    return mediaTypes;
  }
}
