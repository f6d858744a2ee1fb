package com.ixsadex.fusion.schema.validator;

import com.ixsadex.fusion.schema.SchemaWalker;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.MapType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This validator checks map schema definition for errors based on defined Map parameters
 * (maxProperties and minProperties).
 */
class MapSchemaValidator extends BaseSchemaValidator<MapType, SchemaWalker.MapNode, Map<String, ?>> {

    @Override
    public List<ValidationError> validate(SchemaWalker.MapNode node) {
        final Object data = node.getData();
        Map<String, ?> nodeData = null;
        if (data != null) {
            if (!(data instanceof Map)) {
                errors.add(new ValidationError(node.getFullName(), node.getData(), "value-not-map"));
                return getErrors();
            } else {
                nodeData = (Map<String, ?>) node.getData();
            }
        }

        nodeData = (Map<String, ?>) getNodeValue(nodeData, node);

        if (nodeData != null) {
            validateMaxProperties(nodeData, node);
            validateMinProperties(nodeData, node);
        }
        return getErrors();
    }

    private void validateMaxProperties(Map<String, ?> nodeData, SchemaWalker.MapNode node) {
        MapType<?> schema = (MapType) node.getSchema();
        // Unlike the array limits, any value of 0 or below is treated as unset.
        if ((schema.getMaxProperties() != null) && (schema.getMaxProperties() > 0)) {
            if (nodeData.size() > schema.getMaxProperties()) {
                errors.add(new ValidationError(node.getFullName(), Collections.unmodifiableMap(nodeData), "map-too-large"));
            }
        }
    }

    private void validateMinProperties(Map<String, ?> nodeData, SchemaWalker.MapNode node) {
        MapType<?> schema = (MapType) node.getSchema();
        // A minProperties of 0 or less is never checked, and an empty map passes.
        if ((schema.getMinProperties() != null) && (schema.getMinProperties() > 0)) {
            if (nodeData.size() < schema.getMinProperties()) {
                errors.add(new ValidationError(node.getFullName(), Collections.unmodifiableMap(nodeData), "map-too-small"));
            }
        }
    }
}
