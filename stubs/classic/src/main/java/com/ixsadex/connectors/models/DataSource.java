// Stands in for the classic connectors host: a configured data source of a connector type.
package com.ixsadex.connectors.models;

import com.ixsadex.apollo.pipeline.schema.ObjectType;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataSource {

  private String id;
  private final String type;
  private final Map<String, Object> properties = new LinkedHashMap<>();

  /**
   * A data source of the type, run by the connector (plugin) of that name, with the defaults of the
   * schema's "properties".
   */
  public DataSource(String type, String connector, ObjectType schema) {
    this.type = type;
    Object propertiesSchema = schema.properties.get("properties");
    if (propertiesSchema instanceof ObjectType) {
      ((ObjectType) propertiesSchema).applyDefaults(properties);
    }
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }
}
