package com.ixsadex.fusion.schema.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Map;

/**
 * Each factory below returns an anonymous subclass whose getItems is fixed to the given item type.
 * The with* setters write through `that` and return it so calls can be chained.
 */
public abstract class ArrayType<T> extends AnyType<Collection<T>, ArrayType<T>> {

  public static ArrayType<Number> createNumberArray(final NumberType itemType) {
    return new ArrayType<Number>() {
      @Override
      public NumberType getItems() {
        return itemType;
      }

    };
  }

  /**
   * Same body as createNumberArray. The two differ only in the NumberType the caller passes in.
   */
  public static ArrayType<Number> createIntegerArray(final NumberType itemType) {
    return new ArrayType<Number>() {
      @Override
      public NumberType getItems() {
        return itemType;
      }

    };
  }

  public static ArrayType<String> createStringArray(final StringType itemType) {
    return new ArrayType<String>() {
      @Override
      public StringType getItems() {
        return itemType;
      }

    };
  }

  public static ArrayType<Object> createObjectArray(final ObjectType itemType) {
    return new ArrayType<Object>() {
      @Override
      public ObjectType getItems() {
        return itemType;
      }
    };
  }

  public static ArrayType<Object> createRefArray(final RefType itemType) {
    return new ArrayType<Object>() {
      @Override
      public RefType getItems() {
        return itemType;
      }
    };
  }

  public static ArrayType<Boolean> createBooleanArray(final BooleanType itemType) {
    return new ArrayType<Boolean>() {
      @Override
      public BooleanType getItems() {
        return itemType;
      }

    };
  }

  public static <T> ArrayType<Collection<T>> createArrayArray(final ArrayType<T> itemType) {
    return new ArrayType<Collection<T>>() {
      @Override
      public ArrayType<T> getItems() {
        return itemType;
      }
    };
  }

  public static <T> ArrayType<Map<String, T>> createMapArray(final MapType<T> itemType) {
    return new ArrayType<Map<String, T>>() {
      @Override
      public MapType<T> getItems() {
        return itemType;
      }
    };
  }

  /**
   * Serialized under "items". It describes the element schema that every entry of the collection
   * must follow.
   */
  @JsonProperty(value = "items")
  public abstract AnyType<T, ?> getItems();

  private Integer minItems;

  @JsonProperty(value = "minItems")
  public Integer getMinItems() {
    return minItems;
  }

  private Integer maxItems;

  @JsonProperty(value = "maxItems")
  public Integer getMaxItems() {
    return maxItems;
  }

  private Boolean uniqueItems;

  @JsonProperty(value = "uniqueItems")
  public Boolean getUniqueItems() {
    // An explicit false and an unset value both read as null, so only a true setting is ever
    // exposed.
    if (uniqueItems != null && uniqueItems == Boolean.TRUE) {
      return Boolean.TRUE;
    } else {
      return null;
    }
  }

  public ArrayType<T> withMinItems(Integer minItems) {
    // Negative values are ignored and the earlier limit is kept. The argument must be non-null,
    // because unboxing null throws NullPointerException.
    if (minItems > -1) {
      that.minItems = minItems;
    }
    return that;
  }

  public ArrayType<T> withMaxItems(Integer maxItems) {
    // Same rule as withMinItems: negative values are ignored, and null throws when unboxed.
    if (maxItems > -1) {
      that.maxItems = maxItems;
    }
    return that;
  }

  public ArrayType<T> withUniqueItems(Boolean uniqueItems) {
    that.uniqueItems = uniqueItems;
    return that;
  }

  /**
   * Lets the generic base return the concrete ArrayType from chained calls.
   */
  @Override
  protected ArrayType<T> getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Array;
  }
}
