package com.ixsadex.connectors.components.processor.model.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.Expose;

/**
 * Leaves out of item fields every field marked {@code @Expose(serialize = false)}.
 */
public class AnnotationExclusionStrategy implements ExclusionStrategy {

	@Override
	public boolean shouldSkipField(FieldAttributes field) {
		Expose expose = field.getAnnotation(Expose.class);
		return expose != null && !expose.serialize();
	}

	@Override
	public boolean shouldSkipClass(Class<?> type) {
		return false;
	}
}
