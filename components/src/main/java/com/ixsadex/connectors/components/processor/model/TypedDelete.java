package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Deletes the item of its id, and the items matching its query. By default no conditions apply and the query's
 * fields must all match.
 */
public interface TypedDelete extends Identifiable {

	Map<String, Object> query();

	default Set<String> conditions() {
		return Collections.emptySet();
	}

	default boolean matchAll() {
		return true;
	}
}
