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
