package com.ixsadex.fusion.schema.validator;

import com.google.common.base.Strings;
import com.ixsadex.fusion.schema.SchemaWalker;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.AnyType;
import com.ixsadex.fusion.schema.types.ObjectType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This validator makes sure all required fields in this object are present,
 * and that only fields defined on this object exist.
 */
class ObjectSchemaValidator extends BaseSchemaValidator<ObjectType, SchemaWalker.ObjectNode, Object> {

    @Override
    public List<ValidationError> validate(SchemaWalker.ObjectNode node) {
        Map<String, Object> nodeData = null;

        final Object data = node.getData();
        if (data != null) {
            if (!(data instanceof Map)) {
                errors.add(new ValidationError(node.getFullName(), node.getData(), "value-not-map"));
                return getErrors();
            } else {
                nodeData = (Map) data;
            }
        }

        if (isOptionalAndEmpty(node)) {
            // Since this object is both optional and empty, bypass further validation
            return errors;
        }

        validateRequired(nodeData, node);
        validateUnknown(nodeData, node);

        return errors;
    }

    /**
     * This is true only when the data is null and the parent is an object schema that does not
     * list this key as required. Under any other parent this returns false, so each required field
     * of the missing object is reported.
     */
    private boolean isOptionalAndEmpty(final SchemaWalker.ObjectNode node) {
        Map<String, Object> data = (Map) node.getData();
        if (data == null) {
            if (node.getParent().getSchema() instanceof ObjectType) {
                final ObjectType parentSchema = (ObjectType) node.getParent().getSchema();
                final Set<String> required = parentSchema.getRequired();
                // The parent's required set must be non-null. The node key is cast to String.
                return !required.contains((String) node.getKey());
            }
        }

        return false;
    }

    private void validateRequired(Map<String, Object> data, SchemaWalker.ObjectNode node) {
        // If the whole object is missing, every required name is reported.
        final Set<String> required = ((ObjectType) node.getSchema()).getRequired();
        required.forEach(name -> {
            if (data == null) {
                errors.add(new ValidationError(getChildName(node.getFullName(), name), null, "value-required"));
            } else if (!(data.get(name) instanceof Map)) {
                validateRequiredElements(node, data, name);
            } else if (data.get(name) == null) {
                errors.add(new ValidationError(getChildName(node.getFullName(), name), null, "value-required"));
            }
        });
    }

    /**
     * This is a bit of a hack to ensure non-object properties with default values in the schema are not subject of
     * "value-required" errors if not set.
     * Validation of null values for required non-objects should happen where errors are possible based on nodeData
     * being present.
     */
    private void validateRequiredElements(SchemaWalker.ObjectNode node, Map<String, Object> data, String name) {
        Object entryData = data.get(name);

        Map<String, AnyType> nodeProps = ((ObjectType) node.getSchema()).getProperties();
        // With no property definitions, required non-object entries are not checked at all.
        if (nodeProps == null) {
            return;
        }

        // Each required name is expected to have a property definition here. Otherwise get returns
        // null and the call throws.
        Object defaultData = nodeProps.get(name).getDefaultValue();
        if (entryData == null && defaultData == null) {
            errors.add(new ValidationError(getChildName(node.getFullName(), name), null, "value-required"));
        }
    }

    private void validateUnknown(Map<String, ?> nodeData, SchemaWalker.ObjectNode node) {
        if (nodeData == null) {
            return;
        }

        // The key sets are copied so that removeAll leaves the data map and the schema untouched.
        Set<String> propertiesKeys = new HashSet<>(nodeData.keySet());
        Map<String, AnyType> schemaProps = ((ObjectType) node.getSchema()).getProperties();
        Set<String> schemaKeys = schemaProps == null ? new HashSet<>() : new HashSet<>(schemaProps.keySet());
        propertiesKeys.removeAll(schemaKeys);
        if (!propertiesKeys.isEmpty()) {
            // Keys ending in "_id" are never reported as field-not-allowed, even when the schema
            // does not define them.
            errors.addAll(
                    propertiesKeys.stream()
                            .filter(name -> !name.endsWith("_id"))
                            .map(name -> new ValidationError(getChildName(node.getFullName(), name), null, "field-not-allowed"))
                            .collect(Collectors.toList()));
        }
    }

    /**
     * An empty or null parent name means the root, so the bare name is returned. Otherwise names
     * are dotted, for example "a.b".
     */
    private String getChildName(String parentName, String name) {
        if (!Strings.isNullOrEmpty(parentName)) {
            return parentName + "." + name;
        }
        return name;
    }
}
