package com.ixsadex.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Shared by the stand-in servers: decodes a URL query or a form-encoded body into its name/value pairs. */
public final class Forms {

  private Forms() {
  }

  /** A name without a value maps to ""; a null or empty text gives no pairs. */
  public static Map<String, String> decode(String encoded) {
    Map<String, String> form = new HashMap<>();
    for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
      String[] kv = pair.split("=", 2);
      form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return form;
  }
}
