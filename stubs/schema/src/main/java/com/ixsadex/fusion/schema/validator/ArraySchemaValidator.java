package com.ixsadex.fusion.schema.validator;

import com.ixsadex.fusion.schema.SchemaWalker;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.ArrayType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This validator checks array schema definition for errors based on defined array parameters
 * (maxItems and minItems).
 */
class ArraySchemaValidator extends BaseSchemaValidator<ArrayType, SchemaWalker.ArrayNode, Collection<?>> {

    /**
     * Non-collection data fails at once and skips the size checks. When data is null, the schema
     * default is validated instead. When both are null, there is nothing to check.
     */
    @Override
    public List<ValidationError> validate(SchemaWalker.ArrayNode node) {
        Object data = node.getData();
        Collection<?> nodeData = null;
        if (data != null) {
            if (!(data instanceof Collection)) {
                errors.add(new ValidationError(node.getFullName(), data, "value-not-array"));
                return errors;
            } else {
                nodeData = (Collection) data;
            }
        }

        final ArrayType schema = (ArrayType) node.getSchema();
        if ((nodeData == null) && (schema.getDefaultValue() != null)) {
            if (schema.getDefaultValue() instanceof Collection) {
                nodeData = (Collection) schema.getDefaultValue();
            } else {
                // A scalar default counts as one item. For example, default "a" with minItems 2
                // yields array-too-small.
                nodeData = Collections.singleton(schema.getDefaultValue());
            }
        }

        if ((nodeData != null)) {
            validateMaxItems(nodeData, node);
            validateMinItems(nodeData, node);
        }

        return errors;
    }

    private void validateMaxItems(Collection<?> nodeData, SchemaWalker.ArrayNode node) {
        final ArrayType schema = (ArrayType) node.getSchema();
        // Both null and -1 mean no upper bound.
        if ((schema.getMaxItems() != null) && (schema.getMaxItems() != -1)) {
            if (nodeData.size() > schema.getMaxItems()) {
                // The error holds a read-only view of the data, not a copy.
                errors.add(new ValidationError(node.getFullName(), Collections.unmodifiableCollection(nodeData), "array-too-large"));
            }
        }
    }

    private void validateMinItems(Collection<?> nodeData, SchemaWalker.ArrayNode node) {
        final ArrayType schema = (ArrayType) node.getSchema();
        if ((schema.getMinItems() != null) && (schema.getMinItems() != -1)) {
            if (nodeData.size() < schema.getMinItems()) {
                errors.add(new ValidationError(node.getFullName(), Collections.unmodifiableCollection(nodeData), "array-too-small"));
            }
        }
    }
}
