package com.ixsadex.fusion.schema.validator;

import com.ixsadex.fusion.schema.SchemaWalker;
import com.ixsadex.fusion.schema.TypeSchemaValidator;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.AnyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Errors build up in one list for the whole life of the instance. getErrors hands out a read-only
 * view of it, so later additions show through.
 */
public abstract class BaseSchemaValidator<T extends AnyType, N extends SchemaWalker.Node, V> implements TypeSchemaValidator {

    protected final List<ValidationError> errors = new ArrayList<>();

    BaseSchemaValidator() {
    }

    public abstract List<ValidationError> validate(N node);

    @Override
    public List<ValidationError> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    @Override
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Data always wins. The schema default is used only when the data is null.
     */
    Object getNodeValue(Object nodeData, SchemaWalker.Node node) {
        if (nodeData != null) {
            return nodeData;
        } else {
            return node.getSchema().getDefaultValue();
        }
    }

    void validateAllowedValues(V nodeData, N node) {
        List allowedValues = node.getSchema().getAllowedValues();

        // A null or empty list allows any value. Matching uses equals, so the types must agree:
        // Integer 5 does not match Long 5.
        if ((allowedValues != null) && (!allowedValues.isEmpty())) {
            if (!allowedValues.contains(nodeData)) {
                errors.add(new ValidationError(node.getFullName(), nodeData, "value-not-allowed"));
            }
        }
    }
}
