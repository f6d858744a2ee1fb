package com.ixsadex.fusion.connector.msgraph.util;

import static com.ixsadex.fusion.connector.msgraph.constants.MsGraphConstants.CLIENT_CREDENTIALS;
import static com.ixsadex.fusion.connector.msgraph.constants.MsGraphConstants.CLIENT_ID;
import static com.ixsadex.fusion.connector.msgraph.constants.MsGraphConstants.CLIENT_SECRET;
import static com.ixsadex.fusion.connector.msgraph.constants.MsGraphConstants.GRANT_TYPE;
import static com.ixsadex.fusion.connector.msgraph.constants.MsGraphConstants.MS_GRAPH_DEFAULT_URL;
import static com.ixsadex.fusion.connector.msgraph.constants.MsGraphConstants.SCOPE;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphObject;

import java.util.HashMap;
import java.util.Map;

public class MsGraphUtils
{

  /**
   * @return the form parameters of a client-credentials token request for the application
   */
  public static Map<String, String> buildAccessTokenHeader(String clientId, String clientSecret)
  {
    Map<String, String> params = new HashMap<>();
    params.put(CLIENT_ID, clientId);
    params.put(CLIENT_SECRET, clientSecret);
    params.put(SCOPE, MS_GRAPH_DEFAULT_URL);
    params.put(GRANT_TYPE, CLIENT_CREDENTIALS);
    return params;
  }

  /**
   * Adds a JSON property to the object's fields: a primitive as Boolean, Long or String, an object's
   * properties as "key.name" and an array's elements as "key.0", "key.1"… A JSON null and the
   * top-level "id" (the object's own id) add nothing.
   */
  public static void processElement(MsGraphObject object, String key, JsonElement element)
  {
    if (key.equals("id")) {
      return;
    }
    if (element.isJsonPrimitive()) {
      JsonPrimitive primitive = element.getAsJsonPrimitive();
      object.addField(key, primitive.isBoolean() ? primitive.getAsBoolean()
        : primitive.isNumber() ? (Object) primitive.getAsLong() : primitive.getAsString());
    } else if (element.isJsonObject()) {
      element.getAsJsonObject().entrySet().forEach(entry -> processElement(object, key + "." + entry.getKey(), entry.getValue()));
    } else if (element.isJsonArray()) {
      for (int i = 0; i < element.getAsJsonArray().size(); i++) {
        processElement(object, key + "." + i, element.getAsJsonArray().get(i));
      }
    }
  }
}
