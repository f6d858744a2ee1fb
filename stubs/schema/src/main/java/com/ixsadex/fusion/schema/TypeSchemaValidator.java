// Stands in for the connector SDK's schema library: a validator of data against a schema.
package com.ixsadex.fusion.schema;

import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.schema.validator.TreeSchemaValidator;

import java.util.List;
import java.util.Map;

public interface TypeSchemaValidator {

  List<ValidationError> getErrors();

  boolean hasErrors();

  /**
   * Walks the data against the schema and checks every node with the validator of its kind.
   */
  static TypeSchemaValidator validate(ObjectType schema, Map<String, ?> data) {
    return new TreeSchemaValidator(schema, data);
  }
}
