// Stands in for the connector SDK's schema library: the annotations that describe a config interface.
package com.ixsadex.fusion.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Supplier;

public final class SchemaAnnotations {

  /**
   * The value of a string or array defaultValue that no annotation sets.
   */
  public static final String NO_DEFAULT = "\u0000";

  private SchemaAnnotations() {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface RootSchema {
    String name() default "";

    String title() default "";

    String description() default "";

    String category() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE, ElementType.METHOD})
  public @interface ObjectSchema {
    String title() default "";

    String description() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface Property {
    String title() default "";

    String description() default "";

    boolean required() default false;

    int order() default 0;

    String[] hints() default {};
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface StringSchema {
    int minLength() default -1;

    int maxLength() default -1;

    String pattern() default "";

    String defaultValue() default NO_DEFAULT;

    String[] allowedValues() default {};

    boolean encrypted() default false;
  }

  /**
   * NaN stands for no default.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface NumberSchema {
    double defaultValue() default Double.NaN;

    double minimum() default -Double.MAX_VALUE;

    double maximum() default Double.MAX_VALUE;

    double[] allowedValues() default {};
  }

  /**
   * Long.MIN_VALUE as defaultValue stands for no default.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface IntegerSchema {
    long defaultValue() default Long.MIN_VALUE;

    long minimum() default Long.MIN_VALUE;

    long maximum() default Long.MAX_VALUE;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface BooleanSchema {
    boolean defaultValue() default false;
  }

  /**
   * defaultValue is a JSON array; defaultValueSupplier, when not Supplier itself, is instantiated and
   * asked for the default instead.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface ArraySchema {
    int minItems() default -1;

    String defaultValue() default NO_DEFAULT;

    @SuppressWarnings("rawtypes")
    Class<? extends Supplier> defaultValueSupplier() default Supplier.class;
  }
}
