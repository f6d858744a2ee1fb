package com.ixsadex.fusion.connector.msgraph.model;

import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;
import com.microsoft.graph.models.generated.BaseEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * An MS Graph object: its id and its other properties as fields, nested ones under dotted names
 * such as "parentReference.driveId".
 */
public abstract class MsGraphObject
{

  protected final String id;
  private final Map<String, Object> fields = new HashMap<>();

  protected MsGraphObject(String id)
  {
    this.id = id;
  }

  /**
   * Copies every property of the Graph object's JSON into the fields of the model.
   */
  protected static <T extends MsGraphObject> T withFields(T model, BaseEntity msObject)
  {
    msObject.getRawObject().entrySet().forEach(entry -> MsGraphUtils.processElement(model, entry.getKey(), entry.getValue()));
    return model;
  }

  public String getId()
  {
    return id;
  }

  public void addField(String key, Object value)
  {
    fields.put(key, value);
  }

  /**
   * @return the field cast to the class, or null when it is absent
   */
  public <T> T getField(String key, Class<T> clazz)
  {
    return clazz.cast(fields.get(key));
  }

  @Override
  public String toString()
  {
    return String.format("{id: %s, fields: %s}", id, fields);
  }
}
