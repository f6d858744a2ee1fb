package com.ixsadex.fusion.schema.validator;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.ixsadex.fusion.schema.SchemaWalker;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.StringType;

import java.util.List;
import java.util.regex.Pattern;

/**
 * This validator ensures a string field receive a String value with characters applicable to the predefined pattern (if present)
 * and length within the min/max length range defined in the schema (if present)
 */
class StringSchemaValidator extends BaseSchemaValidator<StringType, SchemaWalker.StringNode, String> {

    @Override
    public List<ValidationError> validate(SchemaWalker.StringNode node) {

        String value = null;
        if (node.getData() != null) {
            if (node.getData() instanceof String) {
                value = (String) node.getData();
            } else {
                errors.add(new ValidationError(node.getFullName(), node.getData(), "value-not-string"));
            }
        }

        // The default must be a String, or this cast throws.
        value = (String) getNodeValue(value, node);

        if (value == null) {
            return errors;
        }

        validateMaxLength(value, node);
        validateMinLength(value, node);
        // This uses the base equals-based check, so a null or empty allowed list accepts anything.
        validateAllowedValues(value, node);
        validatePattern(value, node);
        validateFormats(value, node);
        return errors;
    }

    private void validateMaxLength(String value, SchemaWalker.StringNode node) {
        StringType schema = node.getSchema();
        // Both null and -1 mean no maximum length. Length counts UTF-16 units, not code points.
        if ((schema.getMaxLength() != null) && (schema.getMaxLength() != -1)) {
            if (value.length() > schema.getMaxLength()) {
                errors.add(new ValidationError(node.getFullName(), value, "string-too-long"));
            }
        }
    }

    private void validateMinLength(String value, SchemaWalker.StringNode node) {
        StringType schema = node.getSchema();
        // Both null and -1 mean no minimum length.
        if ((schema.getMinLength() != null) && (schema.getMinLength() != -1)) {
            if (value.length() < schema.getMinLength()) {
                errors.add(new ValidationError(node.getFullName(), value, "string-too-short"));
            }
        }
    }

    private void validatePattern(String value, SchemaWalker.StringNode node) {
        StringType schema = node.getSchema();
        if ((schema.getPattern() != null) && !schema.getPattern().isEmpty()) {
            // Pattern.matches must match the whole string, not a substring. Pattern "a" rejects
            // "ab". The pattern is compiled again on every call.
            if (!Pattern.matches(schema.getPattern(), value)) {
                errors.add(new ValidationError(node.getFullName(), value, "string-no-match"));
            }
        }
    }

    private void validateFormats(String value, SchemaWalker.StringNode node) {
        final StringType schema = node.getSchema();
        final String format = schema.getFormat();
        if (Strings.isNullOrEmpty(format)) {
            return;
        }

        try {
            // Failure is signalled by StringFormatException. Its message becomes the error code
            // and the root cause's message becomes the hint.
            StringFormats.validate(format, value);
        } catch(StringFormats.StringFormatException ex) {
            errors.add(new ValidationError(node.getFullName(), value, ex.getMessage(), Throwables.getRootCause(ex).getMessage()));
        }
    }
}
