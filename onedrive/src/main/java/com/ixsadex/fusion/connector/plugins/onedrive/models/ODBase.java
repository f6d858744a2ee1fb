package com.ixsadex.fusion.connector.plugins.onedrive.models;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base represents a representation of a Fusion Connector document. Objects of this class will contain
 * an id field and optional fields. The fields will be added at runtime and accessed be the different methods
 */
public abstract class ODBase {

  private static final Logger logger = LogManager.getLogger(ODBase.class);
  protected final String id;
  /**
   * Keys are the flattened JSON names produced by OneDriveUtils.processElement, such as
   * "parentReference.driveId". HashMap keeps no order, and a null value is allowed.
   */
  private final Map<String, Object> fields;

  /**
   * Creates a new Base with the provided id
   * @param id the id of the Base object
   */
  public ODBase(String id) {
    this.id = id;
    this.fields = new HashMap<>();
  }

  /**
   * Retrieve the id
   * @return the id
   */
  public String getId() {
    return id;
  }

  /**
   * Adds a new field
   * @param key the fieldName
   * @param value the field value
   */
  public void addField(String key, Object value) {
    // A key that is already present is overwritten, so the last write for a name wins.
    fields.put(key, value);
  }

  /**
   * Retrieves the field casted as the provided Class
   * @param key the field name
   * @param clazz the expected class
   * @param <T> generic
   * @return fieldValue casted as the expected class
   */
  public <T> T getField(String key, Class<T> clazz) {
    // Returns null when the key is absent. Class.cast throws ClassCastException if the stored
    // value is not of clazz; numbers are stored as Long, so ask for Long.class, not Integer.class.
    return clazz.cast(fields.get(key));
  }

  /**
   * Return the provided default value if the field does not exists
   * @param key the field name
   * @param clazz the expected class
   * @param defaultValue the default value to be return
   * @param <T> generic
   * @return the field value, or the default value if the field does not exists
   */
  public <T> T getOrDefaultField(String key, Class<T> clazz, T defaultValue) {
    // Presence is tested, not nullness: a key stored with a null value returns null, not
    // defaultValue.
    if (!fields.containsKey(key)) {
      return defaultValue;
    }
    return clazz.cast(fields.get(key));
  }

  /**
   * Returns a readable representation of the Base object
   * @return the id and fields of the Base object
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("{")
        .append("\n")
        .append("\t").append("id").append(": ").append(id).append(",\n")
        .append("\t").append("fields").append(": ").append(fields).append("\n")
        .append("}");
    return builder.toString();
  }

  /**
   * Retrieves the fields
   * @return the fields map
   */
  public Map<String, Object> getFields() {
    // This is the backing map itself, so changes made through it change this object.
    return fields;
  }

  /**
   * Verifies if the field exists in the document fields
   * @param fieldName the field name
   * @return if the fields is contained in the fields Map
   */
  public boolean hasField(String fieldName) {
    return fields.containsKey(fieldName);
  }
}
