// Stands in for the connector SDK's schema library: checks a string against a named format.
package com.ixsadex.fusion.schema.validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.OffsetDateTime;
import java.util.regex.Pattern;

/**
 * Formats: "uri" (absolute), "regex" and "date-time" (ISO-8601 with offset). A failure's message is the
 * error code "invalid-FORMAT"; its cause tells why.
 */
public final class StringFormats {

  private StringFormats() {
  }

  public static void validate(String format, String value) throws StringFormatException {
    try {
      switch (format) {
        case "uri" -> {
          if (!new URI(value).isAbsolute()) {
            throw new URISyntaxException(value, "not an absolute URI");
          }
        }
        case "regex" -> Pattern.compile(value);
        case "date-time" -> OffsetDateTime.parse(value);
        default -> throw new IllegalArgumentException("unknown format " + format);
      }
    } catch (Exception e) {
      throw new StringFormatException("invalid-" + format, e);
    }
  }

  public static class StringFormatException extends Exception {
    public StringFormatException(String code, Throwable cause) {
      super(code, cause);
    }
  }
}
