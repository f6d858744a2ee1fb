// Stands in for the connector SDK's schema library: builds a config model one getter at a time.
package com.ixsadex.fusion.schema;

import com.google.common.base.Defaults;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * {@code set(Type::getter, value)} learns the getter by calling the method reference on a recording proxy,
 * and stores the value under that getter's key (a null value leaves the schema's default); models among the
 * values are stored as their data maps.
 */
public final class Builder<T> {

  private final Class<T> type;
  private final Map<String, Object> data = new LinkedHashMap<>();
  private final T recorder;
  private Method called;

  private Builder(Class<T> type) {
    this.type = type;
    this.recorder = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      called = method;
      return Defaults.defaultValue(method.getReturnType());
    }));
  }

  public static <T> Builder<T> create(Class<T> type) {
    return new Builder<>(type);
  }

  public <V> Builder<T> set(Function<T, V> getter, V value) {
    called = null;
    getter.apply(recorder);
    if (called == null) {
      throw new IllegalArgumentException("Not a getter of " + type.getName());
    }
    if (value == null) {
      data.remove(SchemaGenerator.key(called));
    } else {
      data.put(SchemaGenerator.key(called), unwrap(value));
    }
    return this;
  }

  public T get() {
    return ModelGenerator.generate(type, new LinkedHashMap<>(data));
  }

  private static Object unwrap(Object value) {
    if (value instanceof Model model) {
      return model._data();
    } else if (value instanceof Collection<?> items) {
      return items.stream().map(Builder::unwrap).collect(Collectors.toList());
    }
    return value;
  }
}
