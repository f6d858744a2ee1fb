// Stands in for the connector SDK's schema library: walks data along its schema, one node per value.
package com.ixsadex.fusion.schema;

import com.ixsadex.fusion.schema.types.AnyType;
import com.ixsadex.fusion.schema.types.ArrayType;
import com.ixsadex.fusion.schema.types.BooleanType;
import com.ixsadex.fusion.schema.types.MapType;
import com.ixsadex.fusion.schema.types.NumberType;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.schema.types.StringType;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Every property of an object whose data is a map is visited (absent ones with null data), then every item
 * of an array and every entry of a map. Values under a RefType are not visited.
 */
public final class SchemaWalker {

  private SchemaWalker() {
  }

  public static void walk(ObjectType schema, Map<String, ?> data, Consumer<Node<?>> visitor) {
    walk(new ObjectNode(null, null, schema, data == null ? Map.of() : data), visitor);
  }

  private static void walk(Node<?> node, Consumer<Node<?>> visitor) {
    visitor.accept(node);
    if (node instanceof ObjectNode object && object.getData() instanceof Map<?, ?> map) {
      object.getSchema().getProperties().forEach((key, schema) -> child(node, key, schema, map.get(key), visitor));
    } else if (node instanceof ArrayNode array && array.getData() instanceof Collection<?> items) {
      int index = 0;
      for (Object item : items) {
        child(node, index++, array.getSchema().getItems(), item, visitor);
      }
    } else if (node instanceof MapNode entries && entries.getData() instanceof Map<?, ?> map) {
      map.forEach((key, value) -> child(node, key, entries.getSchema().getValues(), value, visitor));
    }
  }

  private static void child(Node<?> parent, Object key, AnyType<?, ?> schema, Object data, Consumer<Node<?>> visitor) {
    Node<?> node = null;
    if (schema instanceof ObjectType object) {
      node = new ObjectNode(parent, key, object, data);
    } else if (schema instanceof ArrayType<?> array) {
      node = new ArrayNode(parent, key, array, data);
    } else if (schema instanceof MapType<?> map) {
      node = new MapNode(parent, key, map, data);
    } else if (schema instanceof StringType string) {
      node = new StringNode(parent, key, string, data);
    } else if (schema instanceof NumberType number) {
      node = new NumberNode(parent, key, number, data);
    } else if (schema instanceof BooleanType bool) {
      node = new BooleanNode(parent, key, bool, data);
    }
    if (node != null) {
      walk(node, visitor);
    }
  }

  /**
   * The key is a property name, a map key or an array index; the full name joins the keys from the root
   * with dots, an index in brackets ("a.b[0]"); the root's is empty.
   */
  public abstract static class Node<S extends AnyType<?, ?>> {
    private final Node<?> parent;
    private final Object key;
    private final S schema;
    private final Object data;

    Node(Node<?> parent, Object key, S schema, Object data) {
      this.parent = parent;
      this.key = key;
      this.schema = schema;
      this.data = data;
    }

    public Node<?> getParent() {
      return parent;
    }

    public Object getKey() {
      return key;
    }

    public S getSchema() {
      return schema;
    }

    public Object getData() {
      return data;
    }

    public String getFullName() {
      if (parent == null) {
        return "";
      }
      String parentName = parent.getFullName();
      if (key instanceof Integer) {
        return parentName + "[" + key + "]";
      }
      return parentName.isEmpty() ? String.valueOf(key) : parentName + "." + key;
    }
  }

  public static class ObjectNode extends Node<ObjectType> {
    ObjectNode(Node<?> parent, Object key, ObjectType schema, Object data) {
      super(parent, key, schema, data);
    }
  }

  public static class ArrayNode extends Node<ArrayType<?>> {
    ArrayNode(Node<?> parent, Object key, ArrayType<?> schema, Object data) {
      super(parent, key, schema, data);
    }
  }

  public static class MapNode extends Node<MapType<?>> {
    MapNode(Node<?> parent, Object key, MapType<?> schema, Object data) {
      super(parent, key, schema, data);
    }
  }

  public static class StringNode extends Node<StringType> {
    StringNode(Node<?> parent, Object key, StringType schema, Object data) {
      super(parent, key, schema, data);
    }
  }

  public static class NumberNode extends Node<NumberType> {
    NumberNode(Node<?> parent, Object key, NumberType schema, Object data) {
      super(parent, key, schema, data);
    }

    public boolean isInteger() {
      return getSchema().isInteger();
    }
  }

  public static class BooleanNode extends Node<BooleanType> {
    BooleanNode(Node<?> parent, Object key, BooleanType schema, Object data) {
      super(parent, key, schema, data);
    }
  }
}
