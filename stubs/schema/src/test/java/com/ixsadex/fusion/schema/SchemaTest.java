package com.ixsadex.fusion.schema;

import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;
import com.ixsadex.fusion.schema.types.ObjectType;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SchemaTest {

  public interface Base<T extends Model> extends Model {
    @Property(required = true)
    @StringSchema(minLength = 1, pattern = "^[a-z]+$")
    String id();

    @Property(required = true)
    T properties();
  }

  public interface Config extends Base<Config.Props> {
    interface Props extends Model {
      @NumberSchema(defaultValue = -1, maximum = 10)
      int limit();

      @BooleanSchema(defaultValue = true)
      boolean enabled();

      @StringSchema(maxLength = 3)
      String name();

      @ArraySchema(minItems = 1, defaultValue = "[\"/a\"]")
      Set<String> paths();

      TimeUnit unit();

      List<Nested> nested();

      Nested single();

      default boolean limited() {
        return limit() > 0;
      }
    }
  }

  public interface Nested extends Model {
    @StringSchema(defaultValue = "n")
    String name();
  }

  private static final ObjectType SCHEMA = SchemaGenerator.generate(Config.class, null);

  @Test
  void modelReadsValuesAndDefaultsAsTheSchemaGeneratedForTheSubInterface() {
    Map<String, Object> data = Map.of("id", "a", "properties",
        Map.of("limit", "5", "unit", "SECONDS", "nested", List.of(Map.of(), Map.of("name", "x"))));
    Base<?> base = ModelGenerator.generate(Base.class, SCHEMA, data);
    Config.Props props = ((Config) base).properties();
    assertEquals(5, props.limit());
    assertTrue(props.limited());
    assertTrue(props.enabled());
    assertEquals(Set.of("/a"), props.paths());
    assertEquals(TimeUnit.SECONDS, props.unit());
    assertEquals(List.of("n", "x"), props.nested().stream().map(Nested::name).collect(Collectors.toList()));
    assertEquals("n", props.single().name());
    assertNull(props.name());
    assertEquals(data, base._data());
    assertEquals(-1, ModelGenerator.generate(Config.Props.class, Map.of()).limit());
  }

  @Test
  void builderStoresEachValueUnderItsGetter() {
    Config.Props props = Builder.create(Config.Props.class)
        .set(Config.Props::limit, 3)
        .set(Config.Props::single, Builder.create(Nested.class).set(Nested::name, "s").get())
        .get();
    assertEquals(3, props.limit());
    assertEquals("s", props.single().name());
    assertEquals(Map.of("name", "s"), props._data().get("single"));
  }

  @Test
  void validatorReportsWhat001sValidatorsFind() {
    Map<String, Object> data = Map.of("properties",
        Map.of("limit", 11, "name", "long", "paths", List.of(), "nested", List.of(Map.of("name", 1)), "extra", 1));
    TypeSchemaValidator validator = TypeSchemaValidator.validate(SCHEMA, data);
    assertEquals(Set.of("id:value-required", "properties.limit:number-too-large", "properties.name:string-too-long",
            "properties.paths:array-too-small", "properties.nested[0].name:value-not-string",
            "properties.extra:field-not-allowed"),
        validator.getErrors().stream().map(e -> e.getField() + ":" + e.getCode()).collect(Collectors.toSet()));
    assertEquals(Set.of("id:string-no-match"), TypeSchemaValidator.validate(SCHEMA, Map.of("id", "A1", "properties", Map.of()))
        .getErrors().stream().map(e -> e.getField() + ":" + e.getCode()).collect(Collectors.toSet()));
  }
}
