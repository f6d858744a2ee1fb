// Stands in for the connector SDK: a suggested config for a plugin, made of its schema's defaults.
package com.ixsadex.fusion.connector.plugin.api.suggester;

import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.schema.SchemaGenerator;
import com.ixsadex.fusion.schema.types.AnyType;
import com.ixsadex.fusion.schema.types.ObjectType;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SuggesterHelper {

  private SuggesterHelper() {
  }

  /**
   * The config as a mutable map: its type, and each property's default (nested objects as nested maps).
   */
  public static Map<String, Object> suggestConfig(Class<?> configClass) {
    ObjectType schema = SchemaGenerator.generate(configClass, System.getProperty(ConnectorPlugin.PLUGIN_TYPE_SUFFIX_KEY));
    Map<String, Object> config = defaults(schema);
    config.put("type", schema.getName());
    return config;
  }

  private static Map<String, Object> defaults(ObjectType schema) {
    Map<String, Object> values = new LinkedHashMap<>();
    for (Map.Entry<String, AnyType> property : schema.getProperties().entrySet()) {
      if (property.getValue() instanceof ObjectType object) {
        values.put(property.getKey(), defaults(object));
      } else if (property.getValue().getDefaultValue() != null) {
        values.put(property.getKey(), property.getValue().getDefaultValue());
      }
    }
    return values;
  }
}
