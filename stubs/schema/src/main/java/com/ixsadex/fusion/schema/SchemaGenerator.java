// Stands in for the connector SDK's schema library: builds the schema of a config interface from its annotations.
package com.ixsadex.fusion.schema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.primitives.Primitives;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.IntegerSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;
import com.ixsadex.fusion.schema.types.AnyType;
import com.ixsadex.fusion.schema.types.ArrayType;
import com.ixsadex.fusion.schema.types.BooleanType;
import com.ixsadex.fusion.schema.types.MapType;
import com.ixsadex.fusion.schema.types.NumberType;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.schema.types.RefType;
import com.ixsadex.fusion.schema.types.StringType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Every getter of the interface (abstract, no arguments, inherited ones included) is a property, keyed by
 * its name ({@code getFoo()} and {@code isFoo()} by {@code foo}). Its schema type follows the Java return
 * type; the annotations on the most specific declaration that carries them add required, defaults and limits.
 */
public final class SchemaGenerator {

  private static final ObjectMapper JSON = new ObjectMapper();

  private SchemaGenerator() {
  }

  /**
   * The schema's name is the RootSchema name, followed by ".suffix" when a suffix is given.
   */
  public static ObjectType generate(Class<?> configClass, String suffix) {
    ObjectType schema = objectType(configClass, new HashSet<>());
    RootSchema root = configClass.getAnnotation(RootSchema.class);
    if (root != null && !root.name().isEmpty()) {
      schema.withName(suffix == null ? root.name() : root.name() + "." + suffix);
    }
    return schema;
  }

  private static ObjectType objectType(Class<?> type, Set<Class<?>> open) {
    ObjectType object = new ObjectType().withModelClass(type);
    open.add(type);
    for (Method getter : getters(type)) {
      String name = getter.getName();
      AnyType<?, ?> schema = schemaOf(resolve(getter.getGenericReturnType(), type), type, name, open);
      Property property = annotation(type, name, Property.class);
      object.withProperty(key(getter), schema, property != null && property.required());
    }
    open.remove(type);
    return object;
  }

  private static AnyType<?, ?> schemaOf(Type type, Class<?> owner, String name, Set<Class<?>> open) {
    Class<?> raw = rawType(type);
    Class<?> boxed = Primitives.wrap(raw);
    if (raw == String.class || raw.isEnum()) {
      StringType string = new StringType();
      if (raw.isEnum()) {
        string.withAllowedValues(Arrays.stream(raw.getEnumConstants()).map(e -> ((Enum<?>) e).name()).collect(Collectors.toList()));
      }
      StringSchema a = annotation(owner, name, StringSchema.class);
      if (a != null) {
        string.withMinLength(a.minLength()).withMaxLength(a.maxLength()).withPattern(a.pattern());
        if (!SchemaAnnotations.NO_DEFAULT.equals(a.defaultValue())) {
          string.withDefaultValue(a.defaultValue());
        }
        if (a.allowedValues().length > 0) {
          string.withAllowedValues(List.of(a.allowedValues()));
        }
      }
      return string;
    }
    if (boxed == Boolean.class) {
      BooleanSchema a = annotation(owner, name, BooleanSchema.class);
      return a == null ? new BooleanType() : new BooleanType().withDefaultValue(a.defaultValue());
    }
    if (Number.class.isAssignableFrom(boxed)) {
      return numberType(boxed, owner, name);
    }
    if (Collection.class.isAssignableFrom(raw)) {
      ArrayType<?> array = arrayOf(schemaOf(typeArgument(type, 0), null, null, open));
      ArraySchema a = annotation(owner, name, ArraySchema.class);
      if (a != null) {
        array.withMinItems(a.minItems());
        ((ArrayType) array).withDefaultValue(arrayDefault(a));
      }
      return array;
    }
    if (Map.class.isAssignableFrom(raw)) {
      return new MapType<>(schemaOf(typeArgument(type, 1), null, null, open));
    }
    if (raw.isInterface() && !open.contains(raw)) {
      return objectType(raw, open);
    }
    return new RefType(raw.getName());
  }

  private static NumberType numberType(Class<?> boxed, Class<?> owner, String name) {
    boolean integer = boxed == Integer.class || boxed == Long.class || boxed == Short.class || boxed == Byte.class
        || boxed == BigInteger.class;
    NumberType number = new NumberType(integer);
    NumberSchema a = annotation(owner, name, NumberSchema.class);
    if (a != null) {
      number.withMinimum(a.minimum()).withMaximum(a.maximum());
      if (!Double.isNaN(a.defaultValue())) {
        number.withDefaultValue(integer ? (Number) (long) a.defaultValue() : (Number) a.defaultValue());
      }
      if (a.allowedValues().length > 0) {
        number.withAllowedValues(Arrays.stream(a.allowedValues()).boxed().collect(Collectors.<Number>toList()));
      }
    }
    IntegerSchema i = annotation(owner, name, IntegerSchema.class);
    if (i != null) {
      number.withMinimum(i.minimum()).withMaximum(i.maximum());
      if (i.defaultValue() != Long.MIN_VALUE) {
        number.withDefaultValue(i.defaultValue());
      }
    }
    return number;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private static ArrayType<?> arrayOf(AnyType<?, ?> items) {
    if (items instanceof StringType s) {
      return ArrayType.createStringArray(s);
    } else if (items instanceof NumberType n) {
      return n.isInteger() ? ArrayType.createIntegerArray(n) : ArrayType.createNumberArray(n);
    } else if (items instanceof BooleanType b) {
      return ArrayType.createBooleanArray(b);
    } else if (items instanceof ObjectType o) {
      return ArrayType.createObjectArray(o);
    } else if (items instanceof ArrayType a) {
      return ArrayType.createArrayArray(a);
    } else if (items instanceof MapType m) {
      return ArrayType.createMapArray(m);
    }
    return ArrayType.createRefArray((RefType) items);
  }

  private static Collection<?> arrayDefault(ArraySchema a) {
    try {
      if (a.defaultValueSupplier() != Supplier.class) {
        return (Collection<?>) a.defaultValueSupplier().getDeclaredConstructor().newInstance().get();
      }
      return SchemaAnnotations.NO_DEFAULT.equals(a.defaultValue()) ? null : JSON.readValue(a.defaultValue(), List.class);
    } catch (Exception e) {
      throw new IllegalArgumentException("Bad array default " + a, e);
    }
  }

  /**
   * The getters of a config interface by property name, each the declaration with the most specific
   * return type.
   */
  static Collection<Method> getters(Class<?> type) {
    Map<String, Method> getters = new TreeMap<>();
    for (Method method : type.getMethods()) {
      if (method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers()) && !method.isBridge()
          && !method.getName().equals("_data")) {
        Method specific = mostSpecific(type, method);
        if (!specific.isDefault()) {
          getters.put(key(specific), specific);
        }
      }
    }
    return getters.values();
  }

  static Method mostSpecific(Class<?> type, Method method) {
    try {
      return type.getMethod(method.getName(), method.getParameterTypes());
    } catch (NoSuchMethodException e) {
      return method;
    }
  }

  static String key(Method getter) {
    String name = getter.getName();
    for (String prefix : new String[] {"get", "is"}) {
      int n = prefix.length();
      if (name.length() > n && name.startsWith(prefix) && Character.isUpperCase(name.charAt(n))) {
        return Character.toLowerCase(name.charAt(n)) + name.substring(n + 1);
      }
    }
    return name;
  }

  /**
   * The annotation on the method's own declaration, else on the nearest super-interface that declares it.
   */
  static <A extends Annotation> A annotation(Class<?> type, String method, Class<A> annotation) {
    if (type == null) {
      return null;
    }
    try {
      A found = type.getDeclaredMethod(method).getAnnotation(annotation);
      if (found != null) {
        return found;
      }
    } catch (NoSuchMethodException e) {
      // declared higher up
    }
    for (Class<?> parent : type.getInterfaces()) {
      A found = annotation(parent, method, annotation);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * A type variable of a super-interface (ConnectorConfig's T) is replaced by the argument the context
   * interface gives it, else by its bound.
   */
  static Type resolve(Type type, Class<?> context) {
    if (type instanceof TypeVariable<?> variable && variable.getGenericDeclaration() instanceof Class<?> declaring) {
      Type argument = argument(variable, declaring, context);
      return argument != null ? argument : variable.getBounds()[0];
    }
    return type;
  }

  private static Type argument(TypeVariable<?> variable, Class<?> declaring, Class<?> context) {
    for (Type parent : context.getGenericInterfaces()) {
      Class<?> raw = rawType(parent);
      if (raw == declaring && parent instanceof ParameterizedType p) {
        Type argument = p.getActualTypeArguments()[Arrays.asList(declaring.getTypeParameters()).indexOf(variable)];
        return argument instanceof TypeVariable ? null : argument;
      } else if (raw != declaring && declaring.isAssignableFrom(raw)) {
        Type argument = argument(variable, declaring, raw);
        if (argument != null) {
          return argument;
        }
      }
    }
    return null;
  }

  static Type typeArgument(Type type, int index) {
    return type instanceof ParameterizedType p ? p.getActualTypeArguments()[index] : Object.class;
  }

  static Class<?> rawType(Type type) {
    if (type instanceof Class<?> c) {
      return c;
    } else if (type instanceof ParameterizedType p) {
      return (Class<?>) p.getRawType();
    } else if (type instanceof WildcardType w) {
      return rawType(w.getUpperBounds()[0]);
    } else if (type instanceof TypeVariable<?> v) {
      return rawType(v.getBounds()[0]);
    }
    return Object.class;
  }
}
