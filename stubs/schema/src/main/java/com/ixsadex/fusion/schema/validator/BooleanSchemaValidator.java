package com.ixsadex.fusion.schema.validator;

import com.ixsadex.fusion.schema.SchemaWalker;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.BooleanType;

import java.util.List;

/**
 * This validator ensures a boolean field receive a boolean value.
 */
class BooleanSchemaValidator extends BaseSchemaValidator<BooleanType, SchemaWalker.BooleanNode, Boolean> {

    @Override
    public List<ValidationError> validate(SchemaWalker.BooleanNode node) {
        final Object data = node.getData();
        if ((data != null) && !(data instanceof Boolean)) {
            errors.add(new ValidationError(node.getFullName(), node.getData(), "value-not-boolean"));
        }
        return errors;
    }
}
