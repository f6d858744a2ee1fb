// Stands in for the search platform's schema annotations: they describe a connector type's configuration form.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class Annotations {

  private Annotations() {
  }

  /** The schema of a config class: its type id, title and description. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface Schema {
    String type() default "";

    String title() default "";

    String description() default "";
  }

  /** A field that is a property of the schema; defaultValue is written as text and read by the field's type. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaProperty {
    String name() default "";

    String title() default "";

    String description() default "";

    String defaultValue() default "";

    boolean required() default false;

    String[] hints() default {};
  }

  /** Takes the property's annotations from the field of the same name in another class. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaPropertyRef {
    Class<?> clazz();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE, ElementType.FIELD})
  public @interface SchemaPropertyGroup {
    String label();

    String[] properties();
  }

  /** The form's sections, in order. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE, ElementType.FIELD})
  public @interface SchemaPropertyGroups {
    SchemaPropertyGroup[] value();
  }

  /** Changes a property the class inherits or refers to; empty values keep what the property has. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE, ElementType.FIELD})
  public @interface SchemaPropertyOverride {
    String field();

    String defaultValue() default "";

    String description() default "";

    boolean required() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE, ElementType.FIELD})
  public @interface SchemaPropertyOverrides {
    SchemaPropertyOverride[] values();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface IntegerProperty {
    long minimum() default Long.MIN_VALUE;

    long maximum() default Long.MAX_VALUE;

    boolean exclusiveMaximum() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface NumberProperty {
    double minimum() default -Double.MAX_VALUE;

    double maximum() default Double.MAX_VALUE;
  }

  /** defaultValue is a JSON array. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface ArrayProperty {
    String defaultValue() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface BooleanProperty {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface StringProperty {
    int minLength() default 0;
  }
}
