package com.ixsadex.fusion.schema.validator;

import com.google.common.math.DoubleMath;
import com.ixsadex.fusion.schema.SchemaWalker;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.NumberType;

import java.util.List;

/**
 * This validator ensures numeric fields receive a number and contains numbers within the boundaries specified in schema
 */
class NumberSchemaValidator extends BaseSchemaValidator<NumberType, SchemaWalker.NumberNode, Number> {

    /**
     * Both numbers are compared as doubles. Longs above 2^53 can therefore compare equal:
     * 9007199254740993L and 9007199254740992L both become the same double.
     */
    private static int compareNumbers(Number n1, Number n2) {
        try {
            Double n2c=n2.doubleValue();
            Double n1c=n1.doubleValue();

            return n1c.compareTo(n2c);
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * With an exclusive minimum, a value equal to min also counts as too small. Example: min 0
     * exclusive rejects 0.
     */
    private static boolean isLessThanEx(Number number, Number min, boolean excludeMin) {
        return ((excludeMin && isLessThanOrEqual(number, min))
                || (!excludeMin && isLessThan(number, min)));
    }

    /**
     * With an exclusive maximum, a value equal to max also counts as too large. Example: max 10
     * exclusive rejects 10.
     */
    private static boolean isGreaterThanEx(Number number, Number max, boolean excludeMax) {
        return ((excludeMax && isGreaterThanOrEqual(number, max))
                || (!excludeMax && isGreaterThan(number, max)));
    }

    private static boolean isLessThan(Number n1, Number n2) {
        return compareNumbers(n1, n2) == -1;
    }

    private static boolean isLessThanOrEqual(Number n1, Number n2) {
        return isLessThan(n1, n2) || isEqualTo(n1, n2);

    }

    private static boolean isGreaterThan(Number n1, Number n2) {
        return compareNumbers(n1, n2) == 1;
    }
    private static boolean isGreaterThanOrEqual(Number n1, Number n2) {
        return isGreaterThan(n1, n2) || isEqualTo(n1, n2);
    }

    private static boolean isEqualTo(Number n1, Number n2) {
        return compareNumbers(n1, n2) == 0;
    }

    @Override
    public List<ValidationError> validate(SchemaWalker.NumberNode node) {

        final Object data = node.getData();

        // A null number runs none of the checks below.
        if (data == null) {
            return errors;
        }

        boolean intProperty = node.isInteger();
        if (!(data instanceof Number)) {
            errors.add(new ValidationError(node.getFullName(), data, "value-not-number"));
            return getErrors();
        } else if (intProperty && !DoubleMath.isMathematicalInteger(((Number) data).doubleValue()) ) {
            errors.add(new ValidationError(node.getFullName(), data, "value-not-integer"));
            return getErrors();
        }

        Number nodeData = (Number) data;

        Number value = (Number) getNodeValue(nodeData, node);

        final NumberType schema = node.getSchema();
        Number min = schema.getMinimum();
        Number max = schema.getMaximum();
        boolean excludeMin = schema.getExclusiveMinimum();
        boolean excludeMax = schema.getExclusiveMaximum();

        if (isGreaterThanEx(value, max, excludeMax)) {
            // The hint states the allowed side of the bound. An exclusive max of 10 gives "number
            // must be < 10".
            String comparator = excludeMax ?  "<" : "<=";
            String hint = getErrorHintTpl(comparator, max);
            errors.add(new ValidationError(node.getFullName(), value, "number-too-large", hint));
        }

        if (isLessThanEx(value, min, excludeMin)) {
            String comparator = excludeMin ?  ">" : ">=";
            String hint = getErrorHintTpl(comparator, min);
            errors.add(new ValidationError(node.getFullName(), value, "number-too-small", hint));
        }

        if (!valueIsAllowed(value, ((NumberType) node.getSchema()).getAllowedValues())) {
            errors.add(new ValidationError(node.getFullName(), nodeData, "value-not-allowed"));
        }

        validateMultipleOf(value, node);

        return getErrors();
    }

    private String getErrorHintTpl(String comparison, Number limit) {
        // Integral limits print without decimals and others with four. For example, 10.0 prints
        // "10" and 2.5 prints "2.5000". Non-integral limits are capped at Long.MAX_VALUE.
        String num = DoubleMath.isMathematicalInteger(limit.doubleValue()) ?
                String.format("%d", limit.longValue()) :
                String.format("%.4f", Double.min(Long.MAX_VALUE, limit.doubleValue()));

        return String.format("number must be %s %s", comparison, num);
    }

    private boolean valueIsAllowed(Number needle, List<Number> haystack) {
        // Matching is numeric rather than equals-based, so Integer 5 matches 5.0. A null or empty
        // list allows every number.
        return haystack == null || haystack.isEmpty() || haystack.stream().anyMatch(h->isEqualTo(h, needle));
    }

    private void validateMultipleOf(Number value, SchemaWalker.NumberNode node) {
        NumberType schema = node.getSchema();
        if (schema.getMultipleOf() != null) {
            // The remainder is taken in double arithmetic. Example: with multipleOf 5, 10 passes
            // and 7 (remainder 2) fails.
            if ((value.doubleValue() % schema.getMultipleOf().doubleValue()) != 0) {
                errors.add(new ValidationError(node.getFullName(), value, "number-not-multiple"));
            }
        }
    }
}
