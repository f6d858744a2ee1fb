// Stands in for the connector SDK's schema library: validates a whole data tree against its schema.
package com.ixsadex.fusion.schema.validator;

import com.ixsadex.fusion.schema.SchemaWalker;
import com.ixsadex.fusion.schema.TypeSchemaValidator;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.ObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Each node the walker visits is checked by a new validator of its kind, so the errors come in the order of
 * the tree.
 */
public class TreeSchemaValidator implements TypeSchemaValidator {

  private final List<ValidationError> errors = new ArrayList<>();

  public TreeSchemaValidator(ObjectType schema, Map<String, ?> data) {
    SchemaWalker.walk(schema, data, this::check);
  }

  private void check(SchemaWalker.Node<?> node) {
    if (node instanceof SchemaWalker.ObjectNode object) {
      errors.addAll(new ObjectSchemaValidator().validate(object));
    } else if (node instanceof SchemaWalker.ArrayNode array) {
      errors.addAll(new ArraySchemaValidator().validate(array));
    } else if (node instanceof SchemaWalker.MapNode map) {
      errors.addAll(new MapSchemaValidator().validate(map));
    } else if (node instanceof SchemaWalker.StringNode string) {
      errors.addAll(new StringSchemaValidator().validate(string));
    } else if (node instanceof SchemaWalker.NumberNode number) {
      errors.addAll(new NumberSchemaValidator().validate(number));
    } else if (node instanceof SchemaWalker.BooleanNode bool) {
      errors.addAll(new BooleanSchemaValidator().validate(bool));
    }
  }

  @Override
  public List<ValidationError> getErrors() {
    return Collections.unmodifiableList(errors);
  }

  @Override
  public boolean hasErrors() {
    return !errors.isEmpty();
  }
}
