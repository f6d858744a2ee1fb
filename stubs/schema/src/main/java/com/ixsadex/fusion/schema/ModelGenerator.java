// Stands in for the connector SDK's schema library: config interfaces as proxies over data maps.
package com.ixsadex.fusion.schema;

import com.google.common.base.Defaults;
import com.google.common.primitives.Primitives;
import com.ixsadex.fusion.schema.types.AnyType;
import com.ixsadex.fusion.schema.types.ArrayType;
import com.ixsadex.fusion.schema.types.MapType;
import com.ixsadex.fusion.schema.types.ObjectType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A getter returns the value under its key converted to its return type (numbers, booleans, strings, enums,
 * lists and sets, maps, nested config interfaces over nested maps), or the schema's default when the key
 * is absent (an absent nested config interface gives one over an empty map, with its defaults; an absent list or
 * set without a default, an empty one). Default methods of the interface run as written; {@code _data()} returns
 * the map itself.
 */
public final class ModelGenerator {

  private static final Map<Class<?>, ObjectType> SCHEMAS = new ConcurrentHashMap<>();

  private ModelGenerator() {
  }

  public static String randomId() {
    return UUID.randomUUID().toString();
  }

  /**
   * The schema is generated from the type's own annotations.
   */
  public static <T> T generate(Class<T> type, Map<String, Object> data) {
    return generate(type, SCHEMAS.computeIfAbsent(type, t -> SchemaGenerator.generate(t, null)), data);
  }

  /**
   * When the schema was generated from a sub-interface of the type (a plugin's config for ConnectorConfig),
   * the model implements that sub-interface.
   */
  public static <T> T generate(Class<T> type, ObjectType schema, Map<String, Object> data) {
    Class<?> model = schema.getModelClass() != null && type.isAssignableFrom(schema.getModelClass())
        ? schema.getModelClass() : type;
    Class<?>[] interfaces = Model.class.isAssignableFrom(model) ? new Class<?>[] {model} : new Class<?>[] {model, Model.class};
    return type.cast(Proxy.newProxyInstance(model.getClassLoader(), interfaces, new Handler(model, schema, data)));
  }

  private record Handler(Class<?> model, ObjectType schema, Map<String, Object> data) implements InvocationHandler {

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
        return switch (method.getName()) {
          case "equals" -> args[0] instanceof Model other && Proxy.isProxyClass(other.getClass()) && data.equals(other._data());
          case "hashCode" -> data.hashCode();
          default -> model.getSimpleName() + data;
        };
      }
      if (method.getName().equals("_data") && method.getParameterCount() == 0) {
        return data;
      }
      Method getter = SchemaGenerator.mostSpecific(model, method);
      if (getter.isDefault()) {
        return InvocationHandler.invokeDefault(proxy, getter, args);
      }
      String key = SchemaGenerator.key(getter);
      AnyType<?, ?> property = schema.getProperties().get(key);
      Object value = data.containsKey(key) ? data.get(key) : property == null ? null : property.getDefaultValue();
      return convert(value, SchemaGenerator.resolve(getter.getGenericReturnType(), model), property);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object convert(Object value, Type type, AnyType<?, ?> schema) {
    Class<?> raw = SchemaGenerator.rawType(type);
    if (value == null) {
      return raw.isInterface() && schema instanceof ObjectType object ? generate(raw, object, new LinkedHashMap<>())
          : Collection.class.isAssignableFrom(raw) ? convert(List.of(), type, schema) : Defaults.defaultValue(raw);
    }
    Class<?> boxed = Primitives.wrap(raw);
    if (Collection.class.isAssignableFrom(raw)) {
      Collection<Object> items = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
      AnyType<?, ?> itemSchema = schema instanceof ArrayType<?> array ? array.getItems() : null;
      for (Object item : value instanceof Collection<?> c ? c : List.of(value)) {
        items.add(convert(item, SchemaGenerator.typeArgument(type, 0), itemSchema));
      }
      return items;
    } else if (Map.class.isAssignableFrom(raw) && value instanceof Map<?, ?> map) {
      Map<Object, Object> entries = new LinkedHashMap<>();
      AnyType<?, ?> valueSchema = schema instanceof MapType<?> m ? m.getValues() : null;
      map.forEach((k, v) -> entries.put(k, convert(v, SchemaGenerator.typeArgument(type, 1), valueSchema)));
      return entries;
    } else if (boxed.isInstance(value)) {
      return value;
    } else if (raw.isInterface() && value instanceof Map<?, ?> map) {
      return schema instanceof ObjectType object ? generate(raw, object, (Map<String, Object>) map)
          : generate(raw, (Map<String, Object>) map);
    } else if (raw == String.class) {
      return value.toString();
    } else if (boxed == Boolean.class) {
      return Boolean.valueOf(value.toString());
    } else if (raw.isEnum()) {
      return Enum.valueOf((Class) raw, value.toString());
    } else if (Number.class.isAssignableFrom(boxed)) {
      Number number = value instanceof Number n ? n : new BigDecimal(value.toString());
      if (boxed == Integer.class) {
        return number.intValue();
      } else if (boxed == Long.class) {
        return number.longValue();
      } else if (boxed == Double.class) {
        return number.doubleValue();
      } else if (boxed == Float.class) {
        return number.floatValue();
      } else if (boxed == Short.class) {
        return number.shortValue();
      }
      return number;
    }
    return value;
  }
}
