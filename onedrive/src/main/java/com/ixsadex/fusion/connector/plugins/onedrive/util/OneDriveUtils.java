/*
 * Turns Microsoft Graph data into connector values. processElement walks a Gson tree recursively
 * and stores each primitive leaf on an ODBase under a dotted key path; the model create methods
 * call it once per top-level raw entry. trimLink strips the host and version prefix from a Graph
 * URL, and buildAccessTokenHeader builds client-credentials parameters from the configuration.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.util;

import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.API_VERSION;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.CLIENT_CREDENTIALS;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.CLIENT_ID;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.CLIENT_SECRET;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.GRANT_TYPE;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.ID;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.MS_GRAPH_DEFAULT_URL;
import static com.ixsadex.fusion.connector.plugins.onedrive.util.OneDriveConstants.SCOPE;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ixsadex.fusion.connector.plugins.onedrive.OneDriveConfig;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODBase;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OneDriveUtils {

  private static final Logger logger = LogManager.getLogger(OneDriveUtils.class);

  /**
   * Processes the incoming JsonElement
   *
   * @param base    the base object
   * @param key     the field name
   * @param element the json element
   */
  public static void processElement(ODBase base, String key, JsonElement element) {
    // Only the exact key id is skipped, because the object already holds its id. Nested ids arrive
    // under longer keys such as grantedTo.user.id and are kept.
    if (key.equals(ID)) {
      return;
    }
    if (element.isJsonPrimitive()) {
      JsonPrimitive primitive = element.getAsJsonPrimitive();
      if (primitive.isBoolean()) {
        base.addField(key, primitive.getAsBoolean());
      } else if (primitive.isNumber()) {
        // Every number becomes a long, so fractions are truncated (12.7 is stored as 12);
        // ODDriveItem.getSize relies on this Long type.
        base.addField(key, primitive.getAsNumber().longValue());
      } else if (primitive.isString()) {
        // A key containing DateTime is parsed as an ISO instant and formatted again; a string that
        // cannot be parsed throws DateTimeParseException out of the calling create method.
        if (key.contains("DateTime")) {
          base.addField(key,
              DateTimeFormatter.ISO_INSTANT.format(DateTimeFormatter.ISO_INSTANT.parse(primitive.getAsString())));
        } else {
          base.addField(key, primitive.getAsString());
        }
      }
    } else if (element.isJsonArray()) {
      JsonArray jsonArray = element.getAsJsonArray();
      // The lambda cannot change a local int, so an AtomicInteger tracks the position; a two-item
      // array under tags yields tags.0 and tags.1.
      AtomicInteger index = new AtomicInteger(0);
      jsonArray.forEach(entry -> {
        processElement(base, String.format("%s.%s", key, index.get()), entry);
        index.incrementAndGet();
      });
    } else if (element.isJsonObject()) {
      JsonObject object = element.getAsJsonObject();
      object.entrySet()
          .forEach(entry -> processElement(base, String.format("%s.%s", key, entry.getKey()), entry.getValue()));
    } else {
      // JSON null is not a primitive, array or object, so null values reach this branch and add no
      // field.
      if (logger.isDebugEnabled()) {
        logger.debug("Not recognized entry {}", key);
      }
    }
  }

  /**
   * Given the URL that has the format https://graph.microsoft.com/v1.0 + API LINK
   * it returns the API link
   *
   * @param url the url to trim
   * @return the url without the host and API version prefix
   */
  public static String trimLink(String url) {
    // indexOf finds the first v1.0, so a link ending in /v1.0/users?$skiptoken=abc returns
    // /users?$skiptoken=abc; a URL without it is returned unchanged.
    int index = url.indexOf(API_VERSION);
    if (index == -1) {
      return url;
    }
    return url.substring(index + API_VERSION.length());
  }

  /**
   * Build the authorization header
   *
   * @param config the configuration
   * @return the headers
   */
  public static Map<String, String> buildAccessTokenHeader(OneDriveConfig config) {
    // Despite the name, the map holds OAuth client-credentials request parameters rather than
    // header values, and a new map is built on each call.
    String clientId = config.properties().clientId();
    String clientSecret = config.properties().clientSecret();
    Map<String, String> params = new HashMap<>();
    params.put(CLIENT_ID, clientId);
    params.put(CLIENT_SECRET, clientSecret);
    params.put(SCOPE, MS_GRAPH_DEFAULT_URL);
    params.put(GRANT_TYPE, CLIENT_CREDENTIALS);
    return params;
  }
}
