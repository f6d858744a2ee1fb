package com.ixsadex.connectors.components.processor.model.gson;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * Metadata keys are the input's field names as they are, so stored metadata reads back into the same fields.
 */
public class MetadataFieldNamingStrategy implements FieldNamingStrategy {

	@Override
	public String translateName(Field field) {
		return field.getName();
	}
}
